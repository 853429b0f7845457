/*
 * Posts a high-importance notification with the given title and text, first making sure the alert
 * channel exists on Android 8.0 and later.
 */
package com.ixvovo.pontoserviciohogar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Posts the due-day alerts that AlertWorker asks for, on their own channel.
 */
object NotificationHelper {
    private const val CANAL_ID = "alertas_vencimiento"

    fun showNotification(context: Context, titulo: String, texto: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists leaves that channel in place, so this can
            // run before every post.
            manager.createNotificationChannel(NotificationChannel(CANAL_ID, "Vencimientos", NotificationManager.IMPORTANCE_HIGH))
        }
        // With auto-cancel set, tapping the notification clears it from the shade.
        val notificacao = NotificationCompat.Builder(context, CANAL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setAutoCancel(true)
            .build()
        // One notification per text, so each category's alert stands on its own.
        manager.notify(texto.hashCode(), notificacao)
    }
}

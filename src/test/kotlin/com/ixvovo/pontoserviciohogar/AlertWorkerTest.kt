/*
 * Checks the due-day alert end to end. Opening MainActivity must enqueue the unique "AlertWorker"
 * work, and running that work posts exactly one notification for an unpaid bill due today and none
 * otherwise. The map given to alertas becomes the user's "Luz" node.
 */
package com.ixvovo.pontoserviciohogar

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class AlertWorkerTest : AppTest() {

    /** Signs in, opens the home that schedules the alert, and runs the work that WorkManager starts: what it posts before it ends. */
    private fun alertas(luz: Map<String, Any>): List<String> {
        signUp(mapOf("idioma" to "es", "suscripcion" to mapOf("estado" to "activo"), "Luz" to luz))
        start<MainActivity>()
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AlertWorker").get()
        assertTrue(infos.single().state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        val limite = System.currentTimeMillis() + 10_000
        // Waits up to ten seconds for WorkManager to hand over a runnable, draining the main
        // looper on each round so its scheduling can go on.
        while (synchronized(works) { works.isEmpty() } && System.currentTimeMillis() < limite) { idle(); Thread.sleep(20) }
        // As on a device, the work runs off the main thread, and the process may stop once it ends.
        Thread(synchronized(works) { works.removeAt(0) }).apply { start(); join() }
        val manager = app.getSystemService(NotificationManager::class.java)
        // Each notification's text is read from its extras; the !! fails the test if one has none.
        return shadowOf(manager).allNotifications.map { it.extras.getString("android.text")!! }
    }

    private val hoje = Calendar.getInstance()

    @Test
    fun onTheDueDayUnpaidThisMonthANotificationIsPosted() {
        // (month + 11) % 12 is the month before the current one: in May (4) it gives April (3).
        val avisos = alertas(mapOf("Dados" to mapOf("vencimiento" to hoje.get(Calendar.DAY_OF_MONTH)),
            "Estado" to mapOf("ultimoMesPago" to (hoje.get(Calendar.MONTH) + 11) % 12, "ultimoAnoPago" to hoje.get(Calendar.YEAR))))
        assertEquals(listOf("¡Hoy vence tu cuenta de Luz! No olvides pagarla."), avisos)
    }

    @Test
    fun paidThisMonthPostsNone() {
        val pago = alertas(mapOf("Dados" to mapOf("vencimiento" to hoje.get(Calendar.DAY_OF_MONTH)),
            "Estado" to mapOf("ultimoMesPago" to hoje.get(Calendar.MONTH), "ultimoAnoPago" to hoje.get(Calendar.YEAR))))
        assertTrue(pago.isEmpty())
    }

    @Test
    fun anotherDayPostsNone() {
        // day % 28 + 1 never equals today and stays within 1..28: the 5th gives 6, the 28th gives
        // 1 and the 31st gives 4.
        assertTrue(alertas(mapOf("Dados" to mapOf("vencimiento" to hoje.get(Calendar.DAY_OF_MONTH) % 28 + 1))).isEmpty())
    }
}

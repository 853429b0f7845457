package com.ixvovo.pontoserviciohogar

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar

class AlertWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // 1. Vérifier si l'utilisateur est connecté
        val user = FirebaseAuth.getInstance().currentUser ?: return Result.success()
        val uid = user.uid ?: return Result.success()
        val db = FirebaseDatabase.getInstance().getReference("Usuarios").child(uid)

        // 2. Récupérer la date actuelle
        val hoje = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based (January is 0), so Estado/ultimoMesPago must be stored the
        // same way for the comparison below to match.
        val mesAtual = Calendar.getInstance().get(Calendar.MONTH)
        val anoAtual = Calendar.getInstance().get(Calendar.YEAR)

        val categorias = listOf("Arriendo", "GastoComun", "Luz", "Agua", "Internet", "Otros")

        // 3. Vérifier chaque catégorie dans Firebase
        for (cat in categorias) {
            // Each read is waited for, so the work ends only after any notification is posted.
            Tasks.await(db.child(cat).get()).let { snapshot ->
                val vencimento = snapshot.child("Dados/vencimiento").getValue(Int::class.java) ?: -1
                val ultMes = snapshot.child("Estado/ultimoMesPago").getValue(Int::class.java) ?: -1
                val ultAno = snapshot.child("Estado/ultimoAnoPago").getValue(Int::class.java) ?: -1

                // Counts as paid only when both month and year match the current ones.
                val jaPago = (ultMes == mesAtual && ultAno == anoAtual)

                // Si hoy es el día de vencimiento y no ha sido pagada este mes
                if (vencimento == hoje && !jaPago) {
                    NotificationHelper.showNotification(
                        applicationContext,
                        "⚠️ Cuenta pendiente",
                        "¡Hoy vence tu cuenta de $cat! No olvides pagarla."
                    )
                }
            }
        }
        return Result.success()
    }
}

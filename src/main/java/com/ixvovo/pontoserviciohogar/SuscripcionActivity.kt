/*
 * Offers the monthly PRO payment. When BillingStandIn.payMonthlyFee completes with true, it marks
 * the user's suscripcion as active until one calendar month from now and then opens MainActivity.
 * The title differs when the screen is opened with trialAcabou set.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import billing.BillingStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar
import java.util.Locale

class SuscripcionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suscripcion)

        val isPT = isPortuguese()
        val tvTitulo = findViewById<TextView>(R.id.tvTituloSuscripcion)
        val btnPagar = findViewById<Button>(R.id.btnPagarMensalidade)

        tvTitulo.text = if (intent.getBooleanExtra("trialAcabou", false)) {
            if (isPT) "O seu período de teste terminou" else "Tu período de prueba ha terminado"
        } else {
            if (isPT) "Assinatura PRO" else "Suscripción PRO"
        }
        btnPagar.text = if (isPT) "Pagar mensalidade" else "Pagar mensualidad"

        btnPagar.setOnClickListener {
            BillingStandIn.payMonthlyFee().addOnCompleteListener { task ->
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                // All three conditions must hold; a completed task whose result is false, or no
                // signed-in user, falls through to the failure toast.
                if (task.isSuccessful && task.result == true && uid != null) {
                    // Paid: active for a month, the fields that MainActivity.verificarAcesso reads.
                    val expira = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis
                    // The update merges, so any other fields under suscripcion stay as they are.
                    FirebaseDatabase.getInstance().getReference("Usuarios").child(uid).child("suscripcion")
                        .updateChildren(mapOf("estado" to "activo", "fechaExpiracion" to expira))
                        .addOnCompleteListener {
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                } else {
                    Toast.makeText(this, if (isPT) "Pagamento não realizado" else "Pago no realizado", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun isPortuguese(): Boolean {
        // Only the device locale counts here, not the stored idioma, and any exception while
        // reading it gives Spanish.
        return try {
            Locale.getDefault().language.lowercase(Locale.ROOT).contains("pt")
        } catch (e: Exception) { false }
    }
}

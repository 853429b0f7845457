/*
 * Checks the combined history of all categories: the empty state, grouping under Spanish month
 * headers newest first, and cancelling a payment. Cancelling refunds the wallet and removes both
 * the record and its receipt file. pago pushes a record with the text "Feria", and linhas reads
 * each header's text or each card's first line.
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.firebase.database.ServerValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class HistorialGeneralActivityTest : AppTest() {

    private fun pago(cat: String, fecha: String, hora: String, valor: Long, foto: String = "") =
        user("/$cat/Historial").push().setValue(mapOf("fecha" to fecha, "hora" to hora, "valor" to valor, "texto" to "Feria", "comprobanteUrl" to foto))

    private fun linhas(a: HistorialGeneralActivity): List<String> {
        val ll = a.findViewById<LinearLayout>(R.id.llHistorialTotal)
        return (0 until ll.childCount).map { ll.getChildAt(it) }.map { v ->
            if (v is TextView) v.text.toString() else (((v as CardView).getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()
        }
    }

    @Test
    fun withNothingPaidTheEmptyStateShows() {
        signUp()
        val a = start<HistorialGeneralActivity>()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvSemHistorial).visibility)
        assertEquals(emptyList<String>(), linhas(a))
    }

    @Test
    fun paymentsOfTheSixCategoriesAreGroupedByMonthNewestFirst() {
        signUp()
        pago("Luz", "10/05/2026", "08:00", 100)
        pago("Agua", "10/05/2026", "09:30", 200)
        pago("Otros", "03/04/2026", "12:00", 300)
        pago("Auto", "11/05/2026", "12:00", 400)
        val a = start<HistorialGeneralActivity>()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvSemHistorial).visibility)
        // Within 10/05, Agua at 09:30 comes before Luz at 08:00. The Auto payment on 11/05 never
        // shows, since Auto is not among the six categories. The Otros row shows its text "Feria".
        assertEquals(listOf("MAYO 2026", "💧 Agua", "💡 Luz", "ABRIL 2026", "🛒 Feria"), linhas(a))
    }

    @Test
    fun cancellingRefundsTheWalletAndRemovesRecordAndReceipt() {
        signUp(mapOf("idioma" to "es", "billetera" to mapOf("saldo" to 50)))
        // The receipt lives under filesDir/storage and its file URL is stored as comprobanteUrl,
        // so cancelling must remove this file.
        val recibo = File(app.filesDir, "storage/ComprobantesLuz/r.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        pago("Luz", "10/05/2026", "08:00", 700, android.net.Uri.fromFile(recibo).toString())
        val a = start<HistorialGeneralActivity>()
        // Index 0 is the month header, so index 1 is the only card, and its cancel button is the
        // body's last child.
        val card = a.findViewById<LinearLayout>(R.id.llHistorialTotal).getChildAt(1) as CardView
        val corpo = card.getChildAt(0) as LinearLayout
        (corpo.getChildAt(corpo.childCount - 1) as Button).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A deposit from elsewhere lands while the refund is under way.
        Handler(Looper.getMainLooper()).post { user().updateChildren(mapOf("billetera/saldo" to ServerValue.increment(1000))) }
        idle()
        // 50 + 700 + 1000 = 1750, so both the refund and the concurrent deposit count.
        assertEquals(1750L, read("/billetera/saldo"))
        assertNull(read("/Luz/Historial"))
        assertFalse(recibo.exists())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvSemHistorial).visibility)
    }
}

/*
 * Exercises the payment screen for one category, opened with CATEGORIA_CHAVE "Luz": month
 * grouping, paying by hand from the wallet, editing, deleting with or without a refund, and
 * attaching a receipt photo. The helpers walk the built view tree. llHistorialUniversal holds a
 * clickable entry at index 0, followed by month headers and payment cards. Each card's body ends
 * with a row of edit, photo and delete buttons in that order. A dialog's view holds the amount
 * field and then the date field.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.firebase.database.ServerValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class CategoriaDetalheActivityTest : AppTest() {

    private fun abrir(saldo: Long, vararg pagos: Pair<String, Long>): CategoriaDetalheActivity {
        signUp(mapOf("idioma" to "es", "billetera" to mapOf("saldo" to saldo)))
        // Each payment is pushed under Luz/Historial at 10:00 with the given date and amount.
        pagos.forEach { (fecha, valor) -> user("/Luz/Historial").push().setValue(mapOf("fecha" to fecha, "hora" to "10:00", "valor" to valor)) }
        return start(Intent().putExtra("CATEGORIA_CHAVE", "Luz"))
    }

    private fun lista(a: Activity) = a.findViewById<LinearLayout>(R.id.llHistorialUniversal)
    private fun cartoes(a: Activity) = (0 until lista(a).childCount).map { lista(a).getChildAt(it) }.filterIsInstance<CardView>()
    private fun botoes(card: CardView): List<Button> {
        val corpo = card.getChildAt(0) as LinearLayout
        val linha = corpo.getChildAt(corpo.childCount - 1) as LinearLayout
        return (0 until linha.childCount).map { linha.getChildAt(it) as Button }
    }
    private fun campos() = shadowOf(dialog()).view as LinearLayout
    /**
     * Returns null once Luz/Historial has no records left, as after the last delete.
     */
    private fun registos() = (read("/Luz/Historial") as Map<*, *>?)?.values?.map { (it as Map<*, *>)["valor"] }

    @Test
    fun paymentsAreGroupedByMonthNewestFirst() {
        val a = abrir(0, "10/03/2026" to 100L, "02/05/2026" to 200L, "20/05/2026" to 300L, "15/01/2025" to 400L)
        assertEquals("Luz", text(a, R.id.tvTituloCategoria))
        // Starts at 1 to skip the entry at index 0; headers are plain TextViews, and each card is
        // read by its first line.
        val textos = (1 until lista(a).childCount).map { lista(a).getChildAt(it) }.map { v ->
            if (v is TextView) v.text.toString() else ((v as CardView).getChildAt(0) as LinearLayout).getChildAt(0).let { (it as TextView).text.toString() }
        }
        // Amounts are whole pesos in Spanish, so 300 shows as "$ 300 CLP". Months sort newest
        // first across years, and within May the 20th comes before the 2nd.
        assertEquals(listOf("05/2026", "$ 300 CLP • 20/05/2026", "$ 200 CLP • 02/05/2026", "03/2026", "$ 100 CLP • 10/03/2026",
            "01/2025", "$ 400 CLP • 15/01/2025"), textos)
        // Changing idioma in the database re-labels the open screen, and the same 300 is then read
        // as centavos: R$ 3,00.
        user("/idioma").setValue("pt")
        idle()
        assertEquals("Início", (a.findViewById<LinearLayout>(R.id.navInicio).getChildAt(1) as TextView).text.toString())
        // The Brazilian currency format puts a non-breaking space after the symbol, and it is
        // swapped here for a plain space.
        assertEquals("R\$ 3,00 • 20/05/2026", ((cartoes(a)[0].getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString().replace('\u00a0', ' '))
    }

    @Test
    fun aPaymentByHandIsTakenFromTheWalletRefusedWhenShortIgnoredWhenEmpty() {
        val a = abrir(5000)
        lista(a).getChildAt(0).performClick()
        val valor = campos().getChildAt(0) as EditText
        valor.setText("3000")
        // The amount field groups thousands as it is typed.
        assertEquals("3.000", valor.text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        // 5000 − 3000 leaves 2000, and a single record of 3000 is written.
        assertEquals(2000L, read("/billetera/saldo"))
        assertEquals(listOf(3000L), registos())
        assertEquals(1, cartoes(a).size)

        lista(a).getChildAt(0).performClick()
        (campos().getChildAt(0) as EditText).setText("2500")
        press(AlertDialog.BUTTON_POSITIVE)
        // 2500 exceeds the 2000 left, so neither the balance nor the history changes.
        assertEquals("¡Saldo insuficiente!", toast())
        lista(a).getChildAt(0).performClick()
        // This fresh dialog has an empty amount, and confirming it writes nothing.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2000L, read("/billetera/saldo"))
        assertEquals(listOf(3000L), registos())
    }

    @Test
    fun editingChangesAmountAndDateAndTheWalletTakesTheDifference() {
        val a = abrir(1000, "10/03/2026" to 3000L)
        botoes(cartoes(a)[0])[0].performClick()
        (campos().getChildAt(0) as EditText).setText("2000")
        (campos().getChildAt(1) as EditText).setText("11/03/2026")
        press(AlertDialog.BUTTON_POSITIVE)
        // The record drops from 3000 to 2000, so the difference of 1000 goes back to the wallet:
        // 1000 + 1000 = 2000.
        assertEquals(2000L, read("/billetera/saldo"))
        val pago = (read("/Luz/Historial") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(2000L, pago["valor"])
        assertEquals("11/03/2026", pago["fecha"])

        botoes(cartoes(a)[0])[0].performClick()
        (campos().getChildAt(0) as EditText).setText("4001")
        press(AlertDialog.BUTTON_POSITIVE)
        // Raising the amount to 4001 needs 2001 more than the recorded 2000, one more than the
        // 2000 in the wallet.
        assertEquals("¡Saldo insuficiente!", toast())
        assertEquals(2000L, read("/billetera/saldo"))
        assertEquals(listOf(2000L), registos())
    }

    @Test
    fun deletingRefundsOrOnlyDeletes() {
        val a = abrir(100, "10/03/2026" to 3000L, "11/03/2026" to 500L)
        // Cards run newest first, so index 0 is the 500 paid on 11/03.
        botoes(cartoes(a)[0])[2].performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A deposit from elsewhere lands while the refund is under way.
        Handler(Looper.getMainLooper()).post { user().updateChildren(mapOf("billetera/saldo" to ServerValue.increment(1000))) }
        idle()
        // 100 + 500 refunded + 1000 deposited = 1600; the total holds only when the refund adds to
        // the stored balance, leaving the deposit in place.
        assertEquals(1600L, read("/billetera/saldo"))
        assertEquals(listOf(3000L), registos())
        botoes(cartoes(a)[0])[2].performClick()
        // The negative button deletes the 3000 record without any refund.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1600L, read("/billetera/saldo"))
        assertNull(registos())
        assertTrue(cartoes(a).isEmpty())
    }

    @Test
    fun aReceiptPhotoIsUploadedStoredAndShownEvenIfTheScreenIsRecreatedMeanwhile() {
        signUp()
        user("/Luz/Historial").push().setValue(mapOf("fecha" to "10/03/2026", "hora" to "10:00", "valor" to 3000L))
        val c = Robolectric.buildActivity(CategoriaDetalheActivity::class.java, Intent().putExtra("CATEGORIA_CHAVE", "Luz")).setup()
        idle()
        botoes(cartoes(c.get())[0])[1].performClick()
        val pedido = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        // The screen is rebuilt between the picker request and its result, so the result reaches a
        // new instance.
        c.recreate()
        idle()
        val a = c.get()
        val foto = File(app.cacheDir, "recibo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        idle()
        val id = (read("/Luz/Historial") as Map<*, *>).keys.single()
        val url = read("/Luz/Historial/$id/comprobanteUrl") as String
        assertTrue(url.endsWith("ComprobantesLuz/$id.jpg"))
        // The uploaded bytes are read back from the URL's path and compared with the picked file.
        assertTrue(File(Uri.parse(url).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // Once a comprobanteUrl exists, the card's body has an ImageView as its second child.
        assertTrue((cartoes(a)[0].getChildAt(0) as LinearLayout).getChildAt(1) is ImageView)
    }
}

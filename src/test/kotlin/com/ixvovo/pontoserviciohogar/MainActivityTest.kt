/*
 * Tests the home screen under Robolectric: who gets in, the sums and list built from the
 * per-category Historial entries, the cards and navigation, the wallet notice, the update prompt
 * and live language changes. The helpers seed the user's record before the activity starts. dia
 * makes dates relative to now, so the this-month and trial checks hold on any day. Tests that
 * change data after start call idle before asserting, as the open screen is expected to pick up
 * those writes.
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MainActivityTest : AppTest() {

    /**
     * Formats now plus deltaDias whole days of 86,400,000 ms with the default locale. For example,
     * dia(-2) is two days back in dd/MM/yyyy.
     */
    private fun dia(deltaDias: Int = 0, formato: String = "dd/MM/yyyy"): String =
        SimpleDateFormat(formato, Locale.getDefault()).format(Date(System.currentTimeMillis() + deltaDias * 86_400_000L))

    /**
     * Pushes one payment entry, with a generated key, under that category's Historial.
     */
    private fun pago(cat: String, fecha: String, hora: String, valor: Long) =
        user("/$cat/Historial").push().setValue(mapOf("fecha" to fecha, "hora" to hora, "texto" to "x", "valor" to valor))

    /** Whether the home lets this account in: it stays, or sends it to the subscription screen. */
    private fun entra(data: Map<String, Any?>, email: String): Boolean {
        // idioma is added last, so it wins over any idioma in data. Each call takes its own email
        // because the stub FirebaseAuth refuses an address already in use.
        signUp(data + ("idioma" to "es"), email)
        val a = start<MainActivity>()
        val i = next(a)
        if (i != null) {
            assertEquals(SuscripcionActivity::class.java.name, i.component!!.className)
            assertTrue(i.getBooleanExtra("trialAcabou", false))
        }
        // Let in means that nothing was started and the home is not finishing.
        return i == null && !a.isFinishing
    }

    @Test
    fun theAccessCheckLetsInActiveOrTrialAccountsOnly() {
        val futuro = System.currentTimeMillis() + 86_400_000L
        val passado = System.currentTimeMillis() - 86_400_000L
        // An active plan gets in with no expiry or a future one; a past fechaExpiracao shuts it
        // out even while estado is activo. A TRIAL counts by its dataExpiracao, so two days ahead
        // gets in and two days back does not. inactivo and an empty record stay out.
        assertTrue(entra(mapOf("suscripcion" to mapOf("estado" to "activo")), "a@x.cl"))
        assertTrue(entra(mapOf("suscripcion" to mapOf("estado" to "activo", "fechaExpiracion" to futuro)), "b@x.cl"))
        assertFalse(entra(mapOf("suscripcion" to mapOf("estado" to "activo", "fechaExpiracion" to passado)), "c@x.cl"))
        assertTrue(entra(mapOf("tipoConta" to "TRIAL", "dataExpiracao" to dia(2)), "d@x.cl"))
        assertFalse(entra(mapOf("tipoConta" to "TRIAL", "dataExpiracao" to dia(-2)), "e@x.cl"))
        assertFalse(entra(mapOf("suscripcion" to mapOf("estado" to "inactivo")), "f@x.cl"))
        assertFalse(entra(emptyMap(), "g@x.cl"))
    }

    @Test
    fun theCarouselSumsThisMonthAndTheNewestFivePaymentsShow() {
        signUp()
        pago("Luz", dia(), "10:00", 1000)
        pago("Agua", dia(), "09:00", 500)
        // This Agua entry is from 2001, so it is left out of this month's total: 1000 + 500 gives
        // the 1.500 shown.
        pago("Agua", "01/01/2001", "09:00", 700)
        pago("Internet", "02/01/2001", "09:00", 1)
        pago("Hotel", "03/01/2001", "09:00", 1)
        pago("Cine", "04/01/2001", "09:00", 1)
        val a = start<MainActivity>()
        val vp = a.findViewById<ViewPager2>(R.id.vpResumoCarrossel)
        assertEquals(3, vp.adapter!!.itemCount)
        assertEquals(3, a.findViewById<LinearLayout>(R.id.llIndicadorCarrossel).childCount)
        val rv = vp.getChildAt(0) as RecyclerView
        // The RecyclerView inside ViewPager2 has no size until it is measured and laid out, and
        // only then is the first page's view holder bound.
        rv.measure(1000, 1000); rv.layout(0, 0, 1000, 1000)
        val total = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("$ 1.500 CLP", total.findViewById<TextView>(R.id.tvCarrosselValor).text.toString())

        val ultimos = a.findViewById<LinearLayout>(R.id.llUltimosPagosMain)
        // Of six payments, the newest five are kept. Today's Luz at 10:00 beats today's Agua at
        // 09:00 on the hour, then the 2001 entries follow by date down to Internet on 02/01. The
        // Agua of 01/01/2001 drops off.
        assertEquals(5, ultimos.childCount)
        assertEquals("Luz: Pago (${dia()})", (ultimos.getChildAt(0) as TextView).text.toString())
        assertEquals("Internet y Tel: Pago (02/01/2001)", (ultimos.getChildAt(4) as TextView).text.toString())
    }

    @Test
    fun backOnTheHomeAPaymentMadeElsewhereShows() {
        signUp()
        // Built by hand rather than with start, so the test can pause and resume the same
        // instance.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        c.pause()
        // Written while the home is paused; seeing it after resume shows that the list is rebuilt
        // on coming back.
        pago("Luz", dia(), "10:00", 1000)
        c.resume()
        idle()
        val ultimos = c.get().findViewById<LinearLayout>(R.id.llUltimosPagosMain)
        assertEquals("Luz: Pago (${dia()})", (ultimos.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun withNoPaymentsTheEmptyNoticeShows() {
        signUp()
        val a = start<MainActivity>()
        val ultimos = a.findViewById<LinearLayout>(R.id.llUltimosPagosMain)
        assertEquals(1, ultimos.childCount)
        assertEquals("Sin pagos.", (ultimos.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun cardsAndNavigationOpenTheirScreens() {
        signUp()
        val a = start<MainActivity>()
        val destinos = mapOf(
            R.id.cardArriendo to "Arriendo", R.id.cardGastos to "GastoComun", R.id.cardLuz to "Luz",
            R.id.cardAgua to "Agua", R.id.cardInternet to "Internet"
        )
        for ((id, cat) in destinos) {
            click(a, id)
            assertEquals(cat, next(a)!!.getStringExtra("CATEGORIA_CHAVE"))
        }
        for ((id, tela) in mapOf(R.id.cardMenuCompleto to MenuCompletoActivity::class.java, R.id.navPerfil to PerfilActivity::class.java,
                R.id.ivLogoApp to PerfilActivity::class.java, R.id.navHistorialCentral to HistorialGeneralActivity::class.java)) {
            click(a, id)
            assertEquals(tela.name, next(a)!!.component!!.className)
        }
    }

    @Test
    fun theBellShowsTheWalletBalance() {
        // In pt, saldo is read as cents, so 1550 becomes R$ 15,50.
        signUp(mapOf("idioma" to "pt", "suscripcion" to mapOf("estado" to "activo"), "billetera" to mapOf("saldo" to 1550)))
        val a = start<MainActivity>()
        click(a, R.id.ivNotification)
        // The formatted amount may carry a no-break space after the symbol, so that space is
        // turned into a plain one before comparing.
        assertEquals("O teu saldo na Billetera é de R\$ 15,50.", org.robolectric.Shadows.shadowOf(dialog()).message.toString().replace('\u00a0', ' '))
    }

    @Test
    fun aNewerVersionInAppControlShowsTheUpdateNotice() {
        signUp()
        FirebaseDatabase.getInstance().getReference("AppControl").setValue(mapOf("versaoNova" to 2, "urlDownload" to "https://example.org/app.apk"))
        val a = start<MainActivity>()
        // The update notice is expected as the open dialog, and its positive button must open the
        // download link in a VIEW intent.
        press(AlertDialog.BUTTON_POSITIVE)
        val i = next(a)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://example.org/app.apk", i.dataString)
    }

    @Test
    fun theTextsFollowIdioma() {
        signUp(mapOf("idioma" to "pt", "suscripcion" to mapOf("estado" to "activo")))
        val a = start<MainActivity>()
        // These labels are reached by child position inside their containers, so reordering those
        // layouts breaks this test.
        val inicio = a.findViewById<LinearLayout>(R.id.navInicio).getChildAt(1) as TextView
        assertEquals("Início", inicio.text.toString())
        assertEquals("Últimos Pagamentos", text(a, R.id.tvUltimosPagosTitle))
        val arriendo = ((a.findViewById<CardView>(R.id.cardArriendo).getChildAt(0) as LinearLayout).getChildAt(1) as TextView)
        assertEquals("Aluguel", arriendo.text.toString())
        // Changing idioma in the database while the home is open must relabel it without a
        // restart.
        user("/idioma").setValue("es")
        idle()
        assertEquals("Inicio", inicio.text.toString())
        assertEquals("Arriendo", arriendo.text.toString())
    }
}

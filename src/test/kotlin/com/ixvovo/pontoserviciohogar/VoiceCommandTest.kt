/*
 * Tests voice commands on the home and the full menu. diz fakes the speech recogniser's answer.
 * The tests check which category opens, what is paid from the wallet and how spoken amounts are
 * read. In pt, amounts are stored in cents of a real; in es, in whole pesos. Each paid command
 * pushes one Historial entry and lowers billetera/saldo by the same amount.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoiceCommandTest : AppTest() {

    /** Taps the microphone and hands back the recogniser's answer. */
    private fun diz(a: Activity, mic: Int, frase: String) {
        click(a, mic)
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.intent.action)
        // The phrase comes back as the only recognition result, and idle lets the screen finish
        // its writes before the test reads them.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(frase)))
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun valores(cat: String) = (read("/$cat/Historial") as Map<String, Map<String, Any>>?)?.values?.map { it["valor"] }

    private fun conta(idioma: String, saldo: Long) =
        signUp(mapOf("idioma" to idioma, "suscripcion" to mapOf("estado" to "activo"), "billetera" to mapOf("saldo" to saldo)))

    @Test
    fun homePaysFromTheWalletOrRefusesWhenShort() {
        conta("es", 20000)
        val a = start<MainActivity>()
        diz(a, R.id.ivVoiceCommand, "Pagar la luz 15 mil pesos")
        // In es, 15 mil is 15000 pesos, so 20000 - 15000 leaves 5000.
        assertEquals(5000L, read("/billetera/saldo"))
        assertEquals(listOf(15000L), valores("Luz"))
        assertEquals("Luz", next(a)!!.getStringExtra("CATEGORIA_CHAVE"))
        diz(a, R.id.ivVoiceCommand, "pagar agua 6000")
        // 6000 is more than the 5000 left, so nothing may be paid or recorded.
        assertEquals("¡Saldo insuficiente!", toast())
        assertEquals(5000L, read("/billetera/saldo"))
        assertEquals(null, valores("Agua"))
    }

    @Test
    fun homeOpensACategoryOrAScreen() {
        conta("es", 0)
        val a = start<MainActivity>()
        // abrir only opens the category, even with an empty wallet.
        diz(a, R.id.ivVoiceCommand, "abrir la luz")
        assertEquals("Luz", next(a)!!.getStringExtra("CATEGORIA_CHAVE"))
        assertEquals(null, valores("Luz"))
        val telas = mapOf("menu completo" to MenuCompletoActivity::class.java, "mi perfil" to PerfilActivity::class.java,
            "ver historial" to HistorialGeneralActivity::class.java)
        for ((frase, tela) in telas) {
            diz(a, R.id.ivVoiceCommand, frase)
            assertEquals(tela.name, next(a)!!.component!!.className)
        }
    }

    @Test
    fun amountsAreReadInBothLanguages() {
        conta("pt", 100000)
        val menu = start<MenuCompletoActivity>()
        // In pt, dez reais is 1000 cents, 2 reais e 50 centavos is 250, 50 centavos is 50 and
        // 12,50 is 1250. The wallet therefore drops by 2550, to 97450.
        diz(menu, R.id.ivVoiceCommandMenu, "pagar luz dez reais")
        diz(menu, R.id.ivVoiceCommandMenu, "pagar agua 2 reais e 50 centavos")
        diz(menu, R.id.ivVoiceCommandMenu, "pagar internet 50 centavos")
        diz(menu, R.id.ivVoiceCommandMenu, "pagar hotel 12,50")
        assertEquals(listOf(1000L), valores("Luz"))
        assertEquals(listOf(250L), valores("Agua"))
        assertEquals(listOf(50L), valores("Internet"))
        assertEquals(listOf(1250L), valores("Hotel"))
        assertEquals(100000L - 1000 - 250 - 50 - 1250, read("/billetera/saldo"))
        assertEquals("Hotel", next(menu)!!.getStringExtra("CATEGORIA_CHAVE"))

        user("/idioma").setValue("es")
        idle()
        // In es the dot groups thousands and there are no cents, so 1.500 pesos is 1500. la ropa
        // is paid under Vestuario.
        diz(menu, R.id.ivVoiceCommandMenu, "pagar cine 1.500 pesos")
        diz(menu, R.id.ivVoiceCommandMenu, "pagar la ropa 10 mil")
        assertEquals(listOf(1500L), valores("Cine"))
        assertEquals(listOf(10000L), valores("Vestuario"))
    }

    /** Thousands, number words inside other words, a word holding a shorter keyword, and other numbers. */
    private fun soOValorDito(a: Activity, mic: Int) {
        // 1.500 reais is 150000 cents. Neither the dez inside dezembro nor a day of the month may
        // be read as the amount.
        diz(a, mic, "pagar luz 1.500 reais")
        diz(a, mic, "consumo de agua de dezembro 30 reais")
        // plantas must be paid under Jardineria.
        diz(a, mic, "pagar plantas 20 reais")
        assertEquals(listOf(150000L), valores("Luz"))
        assertEquals(listOf(3000L), valores("Agua"))
        assertEquals(listOf(2000L), valores("Jardineria"))
        user("/idioma").setValue("es")
        idle()
        diz(a, mic, "pagar internet 5000 pesos el día 15")
        diz(a, mic, "el día 5 pagar cine 10 mil")
        assertEquals(listOf(5000L), valores("Internet"))
        assertEquals(listOf(10000L), valores("Cine"))
    }

    @Test
    fun homeTakesOnlyTheAmountSaid() {
        conta("pt", 1_000_000)
        soOValorDito(start<MainActivity>(), R.id.ivVoiceCommand)
    }

    @Test
    fun theMenuTakesOnlyTheAmountSaid() {
        conta("pt", 1_000_000)
        soOValorDito(start<MenuCompletoActivity>(), R.id.ivVoiceCommandMenu)
    }

    @Test
    fun signedOutTheMenuOnlyOpensTheCategorySaid() {
        // Without signUp there is no signed-in user, and the menu is expected only to open the
        // category said.
        val menu = start<MenuCompletoActivity>()
        diz(menu, R.id.ivVoiceCommandMenu, "pagar luz 5000")
        assertEquals("Luz", next(menu)!!.getStringExtra("CATEGORIA_CHAVE"))
    }

    @Test
    fun theMenuSaysWhenItCannotPlaceTheAnswer() {
        conta("es", 1000)
        val menu = start<MenuCompletoActivity>()
        // A phrase with no category or command gives No reconocido., and pagar with an amount but
        // no category gives No entendí. gimnasio maps to Ginasio without paying anything.
        diz(menu, R.id.ivVoiceCommandMenu, "hola")
        assertEquals("No reconocido.", toast())
        diz(menu, R.id.ivVoiceCommandMenu, "pagar 500")
        assertEquals("No entendí.", toast())
        diz(menu, R.id.ivVoiceCommandMenu, "gimnasio")
        assertEquals("Ginasio", next(menu)!!.getStringExtra("CATEGORIA_CHAVE"))
        assertEquals(1000L, read("/billetera/saldo"))
    }
}

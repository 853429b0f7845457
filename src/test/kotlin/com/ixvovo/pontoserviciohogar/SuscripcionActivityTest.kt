/*
 * Tests the subscription screen, reached from the home's access check with a trial that has ended.
 * Payment goes through the billing stub, which answers unpaid unless a test sets otherwise.
 */
package com.ixvovo.pontoserviciohogar

import billing.BillingStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SuscripcionActivityTest : AppTest() {

    /** A lapsed account, sent here by the home's access check. */
    private fun lapsa(): SuscripcionActivity {
        // Reaching the screen through the home gives it the same intent and extras that the access
        // check sends.
        signUp(mapOf("idioma" to "es", "tipoConta" to "TRIAL", "dataExpiracao" to "01/01/2020"))
        val home = start<MainActivity>()
        return start(next(home)!!)
    }

    @Test
    fun anUnpaidAnswerSaysSoAndStays() {
        val a = lapsa()
        assertEquals("Tu período de prueba ha terminado", text(a, R.id.tvTituloSuscripcion))
        click(a, R.id.btnPagarMensalidade)
        assertEquals("Pago no realizado", toast())
        assertFalse(a.isFinishing)
        assertNull(read("/suscripcion"))
    }

    @Test
    fun aPaidAnswerActivatesTheSubscriptionAndReturnsHome() {
        val a = lapsa()
        BillingStandIn.answerPaidForTest(true)
        // The paid answer is a static flag, so finally resets it even if the click throws, which
        // keeps later tests unpaid.
        try {
            click(a, R.id.btnPagarMensalidade)
        } finally {
            BillingStandIn.answerPaidForTest(false)
        }
        assertEquals("activo", read("/suscripcion/estado"))
        assertTrue(read("/suscripcion/fechaExpiracion") as Long > System.currentTimeMillis() + 27 * 86_400_000L)
        // Started from the screen's next intent, the home must now let the account stay.
        val home = start<MainActivity>(next(a)!!)
        assertNull(next(home))
        assertFalse(home.isFinishing)
    }
}

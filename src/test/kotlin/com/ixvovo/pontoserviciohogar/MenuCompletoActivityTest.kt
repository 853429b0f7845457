/*
 * Tests the full menu screen. Each of the twenty-one cards must open the category detail screen
 * with its own CATEGORIA_CHAVE. The texts must follow the user's idioma, even when it changes
 * while the menu is open. The bottom bar and the back button must lead to their screens.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuCompletoActivityTest : AppTest() {

    @Test
    fun everyCardOpensItsCategory() {
        signUp()
        val a = start<MenuCompletoActivity>()
        // Each card id is paired with the category key the detail screen is expected to receive.
        val cards = mapOf(
            R.id.itemArriendo to "Arriendo", R.id.itemGastoComun to "GastoComun", R.id.itemLuz to "Luz",
            R.id.itemAgua to "Agua", R.id.itemInternet to "Internet", R.id.itemAlmozo to "Almozo",
            R.id.itemAuto to "Auto", R.id.itemEducacion to "Educacion", R.id.itemVestuario to "Vestuario",
            R.id.itemMascota to "Mascota", R.id.itemGinasio to "Ginasio", R.id.itemCine to "Cine",
            R.id.itemSalud to "Salud", R.id.itemSupermercado to "SuperMercado", R.id.itemJuegos to "Juegos",
            R.id.itemTelefonia to "Telefonia", R.id.itemPeluqueria to "Peluqueria", R.id.itemHotel to "Hotel",
            R.id.itemTrasporte to "Trasporte", R.id.itemContrucion to "Contrucion", R.id.itemJardineria to "Jardineria"
        )
        for ((id, cat) in cards) {
            click(a, id)
            val i = next(a)!!
            assertEquals(CategoriaDetalheActivity::class.java.name, i.component!!.className)
            assertEquals(cat, i.getStringExtra("CATEGORIA_CHAVE"))
        }
    }

    @Test
    fun theTextsFollowIdioma() {
        signUp(mapOf("idioma" to "pt"))
        val a = start<MenuCompletoActivity>()
        val arriendo = a.findViewById<CardView>(R.id.itemArriendo).getChildAt(0) as TextView
        val topo = a.findViewById<ViewGroup>(R.id.topBarMenu)
        // The title is taken as the first TextView child of the top bar, so putting another
        // TextView ahead of it in the layout breaks this lookup.
        val titulo = (0 until topo.childCount).map { topo.getChildAt(it) }.first { it is TextView } as TextView
        assertEquals("Aluguel", arriendo.text.toString())
        assertEquals("Menu Completo", titulo.text.toString())
        // A live change of idioma must reach the cards, the title and the bottom bar without
        // recreating the screen.
        user("/idioma").setValue("es")
        idle()
        assertEquals("Arriendo", arriendo.text.toString())
        assertEquals("Menú Completo", titulo.text.toString())
        assertEquals("Historial", (a.findViewById<LinearLayout>(R.id.navHistorialCentral).getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun backAndNavigation() {
        signUp()
        val a = start<MenuCompletoActivity>()
        click(a, R.id.navInicio)
        val inicio = next(a)!!
        assertEquals(MainActivity::class.java.name, inicio.component!!.className)
        // Going home must carry FLAG_ACTIVITY_CLEAR_TOP, so the home already in the back stack
        // comes to the front instead of a second copy being stacked.
        assertTrue(inicio.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        click(a, R.id.navHistorialCentral)
        assertEquals(HistorialGeneralActivity::class.java.name, next(a)!!.component!!.className)
        click(a, R.id.navPerfil)
        assertEquals(PerfilActivity::class.java.name, next(a)!!.component!!.className)
        click(a, R.id.btnBackMenu)
        assertTrue(a.isFinishing)
    }
}

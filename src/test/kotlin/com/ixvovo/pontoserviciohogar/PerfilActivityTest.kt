/*
 * Tests the profile screen over a seeded account: what it shows, wallet top-ups, the language
 * switch, the photo upload, the buttons to other screens, sign-out and account deletion. abrir
 * seeds the database record and a phone number in the PerfilPrefs preferences before starting the
 * screen. Each test then checks both the screen and the stored data.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.R as GlideR
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class PerfilActivityTest : AppTest() {

    private fun abrir(): PerfilActivity {
        signUp(mapOf("idioma" to "es", "nombre" to "Ana", "suscripcion" to mapOf("estado" to "activo"), "billetera" to mapOf("saldo" to 2500)))
        // The phone is kept per user under phone_ plus uid, and commit writes it before the screen
        // starts.
        app.getSharedPreferences("PerfilPrefs", 0).edit().putString("phone_$uid", "+56 9 1234").commit()
        return start()
    }

    @Test
    fun showsTheUserThePlanAndTheWallet() {
        val a = abrir()
        assertEquals("Ana", text(a, R.id.tvPerfilNombre))
        assertEquals("ana@casa.cl", text(a, R.id.tvPerfilEmail))
        assertEquals("+56 9 1234", text(a, R.id.tvPerfilPhone))
        assertEquals("PRO", text(a, R.id.tvPlanType))
        assertEquals("$ 2.500 CLP", text(a, R.id.tvBilleteraSaldo))
    }

    @Test
    fun addingToTheWalletRaisesTheBalance() {
        val a = abrir()
        click(a, R.id.btnAddSaldo)
        (shadowOf(dialog()).view as EditText).setText("1500")
        press(AlertDialog.BUTTON_POSITIVE)
        // The 2500 already in the wallet plus the 1500 typed into the dialog gives 4000, stored as
        // a Long.
        assertEquals(4000L, read("/billetera/saldo"))
        assertEquals("$ 4.000 CLP", text(a, R.id.tvBilleteraSaldo))
    }

    @Test
    fun switchingTheLanguageWritesIdiomaThatOtherScreensFollow() {
        val a = abrir()
        click(a, R.id.btnIdioma)
        assertEquals("pt", read("/idioma"))
        assertEquals("Português", text(a, R.id.tvIdiomaActual))
        // Switching to pt also reformats the same 2500 as cents of a real, giving R$ 25,00.
        assertEquals("R\$ 25,00", text(a, R.id.tvBilleteraSaldo).replace('\u00a0', ' '))
        val menu = start<MenuCompletoActivity>()
        assertEquals("Aluguel", (menu.findViewById<CardView>(R.id.itemArriendo).getChildAt(0) as TextView).text.toString())
        // A second tap goes back to es, so the button toggles between the two languages.
        click(a, R.id.btnIdioma)
        assertEquals("es", read("/idioma"))
    }

    @Test
    fun aNewPhotoIsUploadedAndShownOnTheOtherScreens() {
        val a = abrir()
        click(a, R.id.ivPerfilFotoCentral)
        val pedido = shadowOf(a).nextStartedActivityForResult
        // A two-byte file in the cache is handed back as the picker's result.
        val foto = File(app.cacheDir, "eu.jpg").apply { writeBytes(byteArrayOf(7, 7)) }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        idle()
        val url = read("/fotoUrl") as String
        // The stored fotoUrl must point at a file that exists, and the local copy under
        // fotoPerfil_path_ plus uid must hold the same bytes.
        assertTrue(File(Uri.parse(url).path!!).exists())
        val local = app.getSharedPreferences("PerfilPrefs", 0).getString("fotoPerfil_path_$uid", null)!!
        assertTrue(File(local).readBytes().contentEquals(byteArrayOf(7, 7)))
        for (tela in listOf(start<MainActivity>(), start<HistorialGeneralActivity>())) {
            // A Glide target tag on ivLogoApp shows that the other screens started loading the
            // photo.
            assertNotNull(tela.findViewById<ImageView>(R.id.ivLogoApp).getTag(GlideR.id.glide_custom_view_target_tag))
        }
    }

    @Test
    fun buttonsOpenEditProfileAndTheSubscription() {
        val a = abrir()
        click(a, R.id.btnEditarPerfil)
        assertEquals(EditProfileActivity::class.java.name, next(a)!!.component!!.className)
        click(a, R.id.btnAtivarPro)
        assertEquals(SuscripcionActivity::class.java.name, next(a)!!.component!!.className)
        click(a, R.id.navHistorialCentral)
        assertEquals(HistorialGeneralActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun loggingOutReturnsToLogIn() {
        val a = abrir()
        click(a, R.id.btnCerrarSesion)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun deletingTheAccountRemovesRecordAndSignIn() {
        val a = abrir()
        click(a, R.id.btnEliminarCuenta)
        press(AlertDialog.BUTTON_POSITIVE)
        // read of the empty path is the whole user record, which must now be gone.
        assertNull(read(""))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The stub's task is already complete, so isSuccessful can be checked at once. It must
        // fail because the account was removed.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@casa.cl", "secreta1").isSuccessful)
        assertEquals(LoginActivity::class.java.name, next(a)!!.component!!.className)
    }
}

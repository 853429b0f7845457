/*
 * Checks the edit-profile screen. The phone is saved in PerfilPrefs under a key per uid. The
 * password changes only when the current one is right and the new one passes the checks. A failing
 * save shows a toast and keeps the screen open.
 */
package com.ixvovo.pontoserviciohogar

import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EditProfileActivityTest : AppTest() {

    private fun guardar(a: EditProfileActivity, telefone: String, antiga: String, nova: String) {
        a.findViewById<EditText>(R.id.etEditPhone).setText(telefone)
        a.findViewById<EditText>(R.id.etOldPassword).setText(antiga)
        a.findViewById<EditText>(R.id.etNewPassword).setText(nova)
        click(a, R.id.btnSaveProfile)
    }

    @Test
    fun thePhoneIsKeptPerUser() {
        signUp()
        val a = start<EditProfileActivity>()
        assertEquals("ana@casa.cl", text(a, R.id.etEditEmail))
        guardar(a, "+56 9 5555", "", "")
        assertEquals("Datos actualizados", toast())
        assertTrue(a.isFinishing)
        assertEquals("+56 9 5555", app.getSharedPreferences("PerfilPrefs", 0).getString("phone_$uid", null))
        assertEquals("+56 9 5555", text(start<EditProfileActivity>(), R.id.etEditPhone))
        // A second account has a new uid, so the first user's phone does not show.
        signUp(email = "bea@casa.cl")
        assertEquals("", text(start<EditProfileActivity>(), R.id.etEditPhone))
    }

    @Test
    fun thePasswordChangesOnlyWithTheCurrentOneAndPassingChecks() {
        signUp()
        val a = start<EditProfileActivity>()
        // Each failing case shows its own message: a missing new password, a new one of 5
        // characters, then a wrong current password.
        guardar(a, "", "secreta1", "")
        assertEquals("Completa ambas contraseñas para cambiarla", toast())
        guardar(a, "", "secreta1", "curta")
        assertEquals("La nueva contraseña debe tener al menos 6 caracteres", toast())
        guardar(a, "", "errada", "novinha1")
        assertEquals("La contraseña actual es incorrecta", toast())
        assertFalse(a.isFinishing)
        guardar(a, "", "secreta1", "novinha1")
        assertEquals("Datos y contraseña actualizados", toast())
        assertTrue(a.isFinishing)
        FirebaseAuth.getInstance().signOut()
        // Signing in with the new password shows that the change reached the account.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@casa.cl", "novinha1").isSuccessful)
    }
}

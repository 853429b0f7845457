/*
 * Tests the sign-up screen. A valid form must make the stub account and its database record and
 * then open the home. Each invalid form must give its own toast and create no account. The login
 * link must just close the screen.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Intent
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignupActivityTest : AppTest() {

    private fun fill(a: SignupActivity, nome: String, email: String, senha: String, confirmar: String) {
        a.findViewById<EditText>(R.id.etSignupName).setText(nome)
        a.findViewById<EditText>(R.id.etSignupEmail).setText(email)
        a.findViewById<EditText>(R.id.etSignupPassword).setText(senha)
        a.findViewById<EditText>(R.id.etSignupConfirmPassword).setText(confirmar)
        click(a, R.id.btnSignup)
    }

    @Test
    fun signUpMakesTheAccountAndItsRecordThenOpensHome() {
        val a = start<SignupActivity>(Intent().putExtra("IDIOMA_ESCOLHIDO", "pt"))
        assertEquals("Registar", text(a, R.id.btnSignup))
        fill(a, "Ana", "ana@casa.cl", "secreta1", "secreta1")
        val user = FirebaseAuth.getInstance().currentUser!!
        // The account is made by the screen rather than by signUp, so its uid is copied into uid
        // before the record is read.
        uid = user.uid
        assertEquals("ana@casa.cl", user.email)
        // The record must hold exactly these three keys, with the language passed in from the
        // login screen.
        assertEquals(mapOf("email" to "ana@casa.cl", "idioma" to "pt", "nombre" to "Ana"), read(""))
        assertEquals(MainActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun emptyFieldsDifferentOrShortPasswordsGiveAMessage() {
        val a = start<SignupActivity>()
        fill(a, "", "ana@casa.cl", "secreta1", "secreta1")
        assertEquals("Completa todos los campos", toast())
        fill(a, "Ana", "ana@casa.cl", "secreta1", "secreta2")
        assertEquals("Las contraseñas no coinciden", toast())
        // corta has 5 characters, one under the 6 the screen requires.
        fill(a, "Ana", "ana@casa.cl", "corta", "corta")
        assertEquals("La contraseña debe tener al menos 6 caracteres", toast())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun theLinkGoesBackToLogIn() {
        val a = start<SignupActivity>()
        click(a, R.id.tvGoToLogin)
        // The link is expected to finish this screen, not to start a new login screen.
        assertTrue(a.isFinishing)
    }
}

/*
 * Drives the login screen under Robolectric against the in-memory Firebase stubs. Each test builds
 * its own account with the AppTest helpers, starts LoginActivity and checks the views, toasts,
 * stored language and the next screen it asks for. A signed-in user skips the form. Otherwise the
 * tapped language button decides both the texts shown and what is written or passed on.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginActivityTest : AppTest() {

    @Test
    fun launcherOpensLogInWithItsViews() {
        // Resolving the launcher from the package, rather than naming the class, checks that the
        // manifest makes LoginActivity the entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(cls, launch).setup().get()
        assertEquals(LoginActivity::class.java, a.javaClass)
        listOf(R.id.tvLoginWelcome, R.id.btnLangPT, R.id.btnLangES, R.id.etLoginEmail, R.id.etLoginPassword, R.id.btnLogin, R.id.tvGoToSignup)
            .forEach { assertNotNull(a.findViewById(it)) }
    }

    @Test
    fun signedInUserGoesStraightHome() {
        // signUp leaves the new account signed in, which is the case the screen is expected to
        // forward to the home without showing the form.
        signUp()
        val a = start<LoginActivity>()
        assertEquals(MainActivity::class.java.name, next(a)!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun languageButtonsSwitchTheTexts() {
        val a = start<LoginActivity>()
        click(a, R.id.btnLangPT)
        assertEquals("Bem-vindo", text(a, R.id.tvLoginWelcome))
        assertEquals("Entrar", text(a, R.id.btnLogin))
        click(a, R.id.btnLangES)
        assertEquals("Bienvenido", text(a, R.id.tvLoginWelcome))
    }

    @Test
    fun logInWritesTheLanguageAndOpensHome() {
        signUp(mapOf("idioma" to "es"))
        FirebaseAuth.getInstance().signOut()
        val a = start<LoginActivity>()
        click(a, R.id.btnLangPT)
        a.findViewById<EditText>(R.id.etLoginEmail).setText("ana@casa.cl")
        // The padded password is expected to be trimmed before sign-in, since the stub
        // FirebaseAuth compares passwords with an exact equals.
        a.findViewById<EditText>(R.id.etLoginPassword).setText(" secreta1 ")
        click(a, R.id.btnLogin)
        // The language picked on this screen must replace the es stored at sign-up.
        assertEquals("pt", read("/idioma"))
        assertEquals(MainActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun emptyFieldsAndAWrongPasswordGiveTheirMessages() {
        signUp()
        FirebaseAuth.getInstance().signOut()
        val a = start<LoginActivity>()
        click(a, R.id.btnLogin)
        assertEquals("Completa todos los campos", toast())
        a.findViewById<EditText>(R.id.etLoginEmail).setText("ana@casa.cl")
        a.findViewById<EditText>(R.id.etLoginPassword).setText("errada")
        click(a, R.id.btnLogin)
        // Only the prefix is checked, because the rest is the sign-in error's own text; no screen
        // may open.
        assertTrue(toast()!!.startsWith("Error: "))
        assertEquals(null, next(a))
    }

    @Test
    fun theLinkOpensSignUpWithTheChosenLanguage() {
        val a = start<LoginActivity>()
        click(a, R.id.btnLangPT)
        click(a, R.id.tvGoToSignup)
        val i = next(a)!!
        assertEquals(SignupActivity::class.java.name, i.component!!.className)
        assertEquals("pt", i.getStringExtra("IDIOMA_ESCOLHIDO"))
    }
}

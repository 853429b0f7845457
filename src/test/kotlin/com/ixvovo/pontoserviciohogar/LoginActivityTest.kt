package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class LoginActivityTest : AppTest() {

    @Test
    fun launcherOpensLogInWithItsViews() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(cls, launch).setup().get()
        assertEquals(LoginActivity::class.java, a.javaClass)
        listOf(R.id.tvLoginWelcome, R.id.btnLangPT, R.id.btnLangES, R.id.etLoginEmail, R.id.etLoginPassword, R.id.btnLogin, R.id.tvGoToSignup)
            .forEach { assertNotNull(a.findViewById(it)) }
    }
}

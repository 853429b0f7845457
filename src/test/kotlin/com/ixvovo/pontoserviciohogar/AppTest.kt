/*
 * Shares the Robolectric setup for screen tests. It installs a WorkManager whose executor only
 * queues runnables into works, and it creates signed-in accounts whose record is seeded from a
 * map. It also wraps the common steps of starting screens, clicking, and reading views, toasts and
 * dialogs. The helpers that act on the UI drain the main looper afterwards, so the listeners they
 * set off have already run when a test asserts.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

/** What every screen test shares: the app's stand-ins seeded by the test, and Robolectric's host. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    /** Work that WorkManager hands to its workers; held until a test runs it. */
    val works = mutableListOf<Runnable>()
    lateinit var uid: String

    @Before
    fun startWorkManager() {
        // The host's part: what WorkManager's start-up provider does on a device.
        val config = Configuration.Builder().setExecutor { synchronized(works) { works.add(it) } }.build()
        // setDelegate makes WorkManager.getInstance return this instance; its own bookkeeping runs
        // on one background thread, while worker runnables wait in works.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Makes an account (signed in) whose record holds [data]: by default Spanish with an active plan. */
    fun signUp(data: Map<String, Any?> = mapOf("idioma" to "es", "suscripcion" to mapOf("estado" to "activo")), email: String = "ana@casa.cl"): String {
        // Every account gets the password "secreta1", which the profile tests type as the current
        // password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secreta1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The data is merged into Usuarios/<uid>, the node the screens read.
        user().updateChildren(data)
        return uid
    }

    /**
     * path must start with "/", as in "/billetera/saldo"; the empty default points at the user's
     * node itself.
     */
    fun user(path: String = ""): DatabaseReference = FirebaseDatabase.getInstance().getReference("Usuarios/$uid$path")
    fun read(path: String): Any? = user(path).get().result.value

    inline fun <reified A : Activity> start(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }

    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
}

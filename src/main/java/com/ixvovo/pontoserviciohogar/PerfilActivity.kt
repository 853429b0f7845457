/*
 * Shows the signed-in user's profile from the Usuarios/<uid> node and lets the user top up the
 * wallet, switch between Portuguese and Spanish, change the photo, sign out or delete the account.
 * One value listener, attached in onCreate and removed in onDestroy, re-renders every label
 * through mostrarDados on each change. The actions here therefore only write to the database and
 * leave that listener to refresh the screen. The language comes from the stored idioma once a
 * snapshot has arrived, and from the device locale before that. Money is shown per language: as
 * centavos in Portuguese and as whole pesos in Spanish.
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.text.NumberFormat
import java.util.Locale

class PerfilActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var user: FirebaseUser
    private lateinit var dbRef: DatabaseReference
    /**
     * The request code that onActivityResult matches before it handles a picked photo.
     */
    private val PICK_IMAGE_REQUEST = 77
    /**
     * Null until the first snapshot arrives, and isPortuguese falls back to the device locale
     * while it is null. After that it is true only when the stored idioma contains "pt" or "port":
     * "Português" matches through "port", and "es" gives false.
     */
    private var idiomaEscolhidoBD: Boolean? = null
    /** Removed in onDestroy. */
    private var dadosListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)

        auth = FirebaseAuth.getInstance()
        // With no one signed in, onCreate opens the login screen and returns early, so user, dbRef
        // and the listener stay unset.
        user = auth.currentUser ?: return irParaLogin()
        dbRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(user.uid)

        // The whole user node: name, plan, balance, language and photo follow every change.
        dadosListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A snapshot can arrive after the screen has started finishing, and touching its
                // views then is skipped.
                if (isFinishing || isDestroyed) return
                // A missing or empty idioma becomes "" and so reads as Spanish, not as null; once
                // any snapshot arrives, the device locale stops counting.
                val v = snapshot.child("idioma").value?.toString()?.lowercase() ?: ""
                idiomaEscolhidoBD = v.contains("pt") || v.contains("port")
                mostrarDados(snapshot)
            }
            // On an error nothing is reset, so the screen keeps the last values it showed.
            override fun onCancelled(error: DatabaseError) {}
        })

        findViewById<ImageView>(R.id.ivPerfilFotoCentral).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, PICK_IMAGE_REQUEST)
        }
        findViewById<Button>(R.id.btnAddSaldo).setOnClickListener { abrirDialogoSaldo() }
        findViewById<Button>(R.id.btnIdioma).setOnClickListener {
            // The button only writes the other language; the data listener then re-labels the
            // whole screen.
            dbRef.child("idioma").setValue(if (isPortuguese()) "es" else "pt")
        }
        findViewById<Button>(R.id.btnEditarPerfil).setOnClickListener { startActivity(Intent(this, EditProfileActivity::class.java)) }
        findViewById<Button>(R.id.btnAtivarPro).setOnClickListener { startActivity(Intent(this, SuscripcionActivity::class.java)) }
        findViewById<Button>(R.id.btnCerrarSesion).setOnClickListener {
            auth.signOut()
            irParaLogin()
        }
        findViewById<Button>(R.id.btnEliminarCuenta).setOnClickListener { confirmarEliminarConta() }

        // CLEAR_TOP brings back an existing MainActivity from the back stack instead of stacking a
        // new one on top.
        findViewById<LinearLayout>(R.id.navInicio)?.setOnClickListener { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) }
        findViewById<LinearLayout>(R.id.navHistorialCentral)?.setOnClickListener { startActivity(Intent(this, HistorialGeneralActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // user is unset when onCreate left early for the login screen.
        if (!::user.isInitialized) return
        // EditProfileActivity keeps the phone per user in PerfilPrefs.
        val prefs = getSharedPreferences("PerfilPrefs", MODE_PRIVATE)
        // The phone is read again on every resume, so a number saved in EditProfileActivity shows
        // on return; with none saved, the field is empty.
        findViewById<TextView>(R.id.tvPerfilPhone).text = prefs.getString("phone_${user.uid}", "")
    }

    private fun isPortuguese(): Boolean {
        return idiomaEscolhidoBD ?: Locale.getDefault().language.lowercase().contains("pt")
    }

    private fun mostrarDados(snapshot: DataSnapshot) {
        val isPT = isPortuguese()
        findViewById<TextView>(R.id.tvPerfilNombre).text = snapshot.child("nombre").value?.toString() ?: ""
        findViewById<TextView>(R.id.tvPerfilEmail).text = user.email
        // The stored balance is parsed from its text form, so a number or a numeric string both
        // work; a missing or non-numeric value shows as 0.
        val saldo = snapshot.child("billetera").child("saldo").value?.toString()?.toLongOrNull() ?: 0L
        findViewById<TextView>(R.id.tvBilleteraSaldo).text = formatarMoeda(saldo)
        findViewById<TextView>(R.id.tvIdiomaActual).text = if (isPT) "Português" else "Español"

        // The same fields as MainActivity's access check.
        val estado = snapshot.child("suscripcion").child("estado").value?.toString() ?: ""
        val tipoConta = snapshot.child("tipoConta").value?.toString() ?: ""
        // The order decides the label: an estado of "activo" shows PRO even when tipoConta is
        // "TRIAL".
        findViewById<TextView>(R.id.tvPlanType).text = when {
            estado == "activo" -> "PRO"
            tipoConta == "TRIAL" -> if (isPT) "Teste" else "Prueba"
            else -> getString(R.string.plan_gratis)
        }

        findViewById<Button>(R.id.btnAddSaldo).text = if (isPT) "Adicionar saldo" else "Añadir saldo"
        findViewById<Button>(R.id.btnIdioma).text = "Idioma"
        findViewById<Button>(R.id.btnEditarPerfil).text = if (isPT) "Editar dados" else "Editar datos"
        findViewById<Button>(R.id.btnAtivarPro).text = if (isPT) "Ativar PRO" else "Activar PRO"
        findViewById<Button>(R.id.btnCerrarSesion).text = if (isPT) "Terminar sessão" else "Cerrar sesión"
        findViewById<Button>(R.id.btnEliminarCuenta).text = if (isPT) "Eliminar conta" else "Eliminar cuenta"
        (findViewById<LinearLayout>(R.id.navInicio)?.getChildAt(1) as? TextView)?.text = if (isPT) "Início" else "Inicio"
        (findViewById<LinearLayout>(R.id.navHistorialCentral)?.getChildAt(1) as? TextView)?.text = if (isPT) "Histórico" else "Historial"

        val url = snapshot.child("fotoUrl").value?.toString() ?: ""
        // A photo loads only when a URL is stored; otherwise the layout's own image stays.
        if (url.isNotEmpty()) Glide.with(this).load(url).circleCrop().into(findViewById<ImageView>(R.id.ivPerfilFotoCentral))
    }

    /**
     * The amount is the digit string typed, in the wallet's unit: centavos in Portuguese ("15,00"
     * adds 1500) and whole pesos in Spanish.
     */
    private fun abrirDialogoSaldo() {
        val isPT = isPortuguese()
        // The regex keeps only the digits, so "3.000" becomes 3000 and "15,00" becomes 1500. Empty
        // input, or a digit string too long for a Long, parses as null, falls to 0, and nothing is
        // written.
        val etValor = EditText(this).apply { hint = if (isPT) "Valor (Ex: 15,00)" else "Valor (Ej: 3.000)"; inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(this).setTitle("Billetera").setView(etValor)
            .setPositiveButton(if (isPT) "Adicionar" else "Añadir") { _, _ ->
                val valor = etValor.text.toString().replace("[^\\d]".toRegex(), "").toLongOrNull() ?: 0L
                // Added to the balance as stored at the write.
                if (valor > 0) dbRef.child("billetera").child("saldo").setValue(ServerValue.increment(valor))
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun confirmarEliminarConta() {
        val isPT = isPortuguese()
        AlertDialog.Builder(this).setTitle(if (isPT) "Eliminar conta" else "Eliminar cuenta")
            .setMessage(if (isPT) "Todos os seus dados serão apagados. Continuar?" else "Todos tus datos serán borrados. ¿Continuar?")
            .setPositiveButton("Eliminar") { _, _ ->
                // The record goes first, while the account can still write it.
                dbRef.removeValue().addOnCompleteListener {
                    // The account is deleted once the removal finishes, whatever its outcome, and
                    // the login screen opens after the delete completes, whatever its result.
                    user.delete().addOnCompleteListener { irParaLogin() }
                }
            }.setNegativeButton("Cancelar", null).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // dadosListener is non-null only when onCreate reached the point of attaching it.
        dadosListener?.let { dbRef.removeEventListener(it) }
    }

    private fun irParaLogin() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the profile.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun formatarMoeda(valor: Long): String {
        return if (isPortuguese()) {
            // The stored value counts centavos here, so 1500 is divided by 100 and shows as R$
            // 15,00. In Spanish it counts whole pesos, so 3000 shows as "$ 3.000 CLP".
            NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(valor / 100.0)
        } else {
            "$ " + NumberFormat.getNumberInstance(Locale("es", "CL")).format(valor) + " CLP"
        }
    }

    /**
     * The picked photo is uploaded and its URL kept as fotoUrl; a local copy is kept for the
     * history screen under fotoPerfil_path_<uid>.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // The photo is handled only for this request code, with RESULT_OK and a picked URI.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || uri == null) return
        // The local copy is written on the main thread before the upload starts, and its path is
        // kept under a key per uid.
        val local = File(filesDir, "fotoPerfil_${user.uid}.jpg")
        contentResolver.openInputStream(uri)?.use { entrada -> local.outputStream().use { entrada.copyTo(it) } }
        getSharedPreferences("PerfilPrefs", MODE_PRIVATE).edit().putString("fotoPerfil_path_${user.uid}", local.absolutePath).apply()

        // The storage path has one object per user, so each new photo replaces the previous one.
        val fotoRef = FirebaseStorage.getInstance().reference.child("FotosPerfil/${user.uid}.jpg")
        fotoRef.putFile(uri).addOnSuccessListener {
            // Writing fotoUrl sets off the data listener, which loads the new photo through
            // mostrarDados.
            fotoRef.downloadUrl.addOnSuccessListener { url -> dbRef.child("fotoUrl").setValue(url.toString()) }
        }.addOnFailureListener {
            Toast.makeText(this, if (isPortuguese()) "Erro ao enviar a foto" else "Error al subir la foto", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Lets the signed-in user change a phone number kept in local preferences and, optionally, their
 * password. The stored phone is loaded into the form when the screen opens. On save, the phone is
 * written first, under a key built from the user's uid. The two password fields then choose one of
 * three paths: both filled leads to a length check, reauthentication and the password update;
 * exactly one filled shows a prompt; both empty confirms and closes. Messages are in Portuguese or
 * Spanish, depending on isPortuguese.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

class EditProfileActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        val etEmail = findViewById<EditText>(R.id.etEditEmail)
        val etPhone = findViewById<EditText>(R.id.etEditPhone)
        val etOldPass = findViewById<EditText>(R.id.etOldPassword)
        val etNewPass = findViewById<EditText>(R.id.etNewPassword)
        val btnSave = findViewById<Button>(R.id.btnSaveProfile)
        val btnBack = findViewById<ImageView>(R.id.btnBackEdit)

        etEmail.setText(user?.email)

        // Recuperar o telefone baseado no UID do utilizador
        val sharedPrefs = getSharedPreferences("PerfilPrefs", Context.MODE_PRIVATE)
        // The key is "phone_" plus the uid, so each account on the device keeps its own number;
        // with no signed-in user the template yields "phone_null".
        val savedPhone = sharedPrefs.getString("phone_${user?.uid}", "")
        etPhone.setText(savedPhone)

        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            val newPhone = etPhone.text.toString().trim()
            val oldPass = etOldPass.text.toString().trim()
            val newPass = etNewPass.text.toString().trim()

            // Guardar o telefone associado ao UID atual
            sharedPrefs.edit().putString("phone_${user?.uid}", newPhone).apply()

            // The phone was already saved above, so it stays changed even when this password path
            // stops early or fails.
            if (oldPass.isNotEmpty() && newPass.isNotEmpty()) {
                // For example, "abc12" has length 5 and is rejected here, before any network call.
                if (newPass.length < 6) {
                    val msgErro = if (isPortuguese()) "A nova senha deve ter pelo menos 6 caracteres" else "La nueva contraseña debe tener al menos 6 caracteres"
                    Toast.makeText(this, msgErro, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Reauthentication uses the account's email and the typed current password;
                // updatePassword is nested in its listener, so it runs only after the old password
                // is accepted.
                val credential = EmailAuthProvider.getCredential(user!!.email!!, oldPass)

                user.reauthenticate(credential).addOnCompleteListener { authTask ->
                    if (authTask.isSuccessful) {
                        user.updatePassword(newPass).addOnCompleteListener { updateTask ->
                            if (updateTask.isSuccessful) {
                                val msgSucesso = if (isPortuguese()) "Dados e senha atualizados" else "Datos y contraseña actualizados"
                                Toast.makeText(this, msgSucesso, Toast.LENGTH_SHORT).show()
                                // The screen closes only on a successful update, so after a
                                // failure the user can correct the fields and try again.
                                finish()
                            } else {
                                val msgErroUpdate = if (isPortuguese()) "Erro ao atualizar a senha" else "Error al actualizar contraseña"
                                Toast.makeText(this, msgErroUpdate, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        val msgSenhaIncorreta = if (isPortuguese()) "A senha atual está incorreta" else "La contraseña actual es incorrecta"
                        Toast.makeText(this, msgSenhaIncorreta, Toast.LENGTH_SHORT).show()
                    }
                }
            } else if ((oldPass.isEmpty() && newPass.isNotEmpty()) || (oldPass.isNotEmpty() && newPass.isEmpty())) {
                // Reached when exactly one of the two password fields is filled; the activity
                // stays open.
                val msgAmbas = if (isPortuguese()) "Preencha ambas as senhas para alterá-la" else "Completa ambas contraseñas para cambiarla"
                Toast.makeText(this, msgAmbas, Toast.LENGTH_SHORT).show()
            } else {
                // Both password fields are empty, so only the phone changed: confirm and close.
                val msgDadosOk = if (isPortuguese()) "Dados atualizados" else "Datos actualizados"
                Toast.makeText(this, msgDadosOk, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Lowercases the default locale's language code and looks for "pt"; any exception falls back
     * to false, which means Spanish text.
     */
    private fun isPortuguese(): Boolean {
        return try {
            java.util.Locale.getDefault().language.lowercase(java.util.Locale.ROOT).contains("pt")
        } catch (e: Exception) { false }
    }
}

/*
 * Creates an email-and-password account, then merges the name, email and chosen language into
 * Usuarios/<uid> and opens MainActivity. Labels follow the language passed in, and the form is
 * checked on the device before any network call.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class SignupActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Only an exact "pt" switches the labels to Portuguese, and the value stored as idioma is this
     * string as received.
     */
    private var idiomaSelecionado = "es"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        auth = FirebaseAuth.getInstance()
        // O idioma vem do ecrã de login
        idiomaSelecionado = intent.getStringExtra("IDIOMA_ESCOLHIDO") ?: "es"
        val isPT = idiomaSelecionado == "pt"

        val etNome = findViewById<EditText>(R.id.etSignupName)
        val etEmail = findViewById<EditText>(R.id.etSignupEmail)
        val etSenha = findViewById<EditText>(R.id.etSignupPassword)
        val etConfirmar = findViewById<EditText>(R.id.etSignupConfirmPassword)
        val btnSignup = findViewById<Button>(R.id.btnSignup)
        val tvLogin = findViewById<TextView>(R.id.tvGoToLogin)

        etNome.hint = if (isPT) "Nome" else "Nombre"
        etEmail.hint = if (isPT) "E-mail" else "Email"
        etSenha.hint = if (isPT) "Senha" else "Contraseña"
        etConfirmar.hint = if (isPT) "Confirmar senha" else "Confirmar contraseña"
        btnSignup.text = if (isPT) "Registar" else "Registrarse"
        tvLogin.text = if (isPT) "Já tem conta? Entrar" else "¿Ya tienes cuenta? Ingresa"

        btnSignup.setOnClickListener {
            val nome = etNome.text.toString().trim()
            val email = etEmail.text.toString().trim()
            // Trimmed as log-in trims, so the same password matches there.
            val senha = etSenha.text.toString().trim()
            val confirmar = etConfirmar.text.toString().trim()

            // The checks run in order and only the first failure is shown. An empty name together
            // with mismatched passwords reports the empty field, and "abc" typed twice passes the
            // match check but fails the six-character minimum.
            val msgErro = when {
                nome.isEmpty() || email.isEmpty() || senha.isEmpty() || confirmar.isEmpty() ->
                    if (isPT) "Preencha todos os campos" else "Completa todos los campos"
                senha != confirmar -> if (isPT) "As senhas não coincidem" else "Las contraseñas no coinciden"
                senha.length < 6 -> if (isPT) "A senha deve ter pelo menos 6 caracteres" else "La contraseña debe tener al menos 6 caracteres"
                else -> null
            }
            if (msgErro != null) {
                Toast.makeText(this, msgErro, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            auth.createUserWithEmailAndPassword(email, senha).addOnCompleteListener { task ->
                val uid = auth.currentUser?.uid
                // Both a successful task and a current uid are needed. updateChildren merges, so
                // any other fields already under the node stay.
                if (task.isSuccessful && uid != null) {
                    // The new account gets no plan here: the home's access check decides.
                    FirebaseDatabase.getInstance().getReference("Usuarios").child(uid)
                        .updateChildren(mapOf("nombre" to nome, "email" to email, "idioma" to idiomaSelecionado))
                        .addOnCompleteListener {
                            // MainActivity opens once the write completes, whether the write
                            // succeeded or not.
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                } else {
                    Toast.makeText(this, (if (isPT) "Erro: " else "Error: ") + task.exception?.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // This only closes the screen; no new login screen is started.
        tvLogin.setOnClickListener { finish() }
    }
}

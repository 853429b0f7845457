/*
 * Signs a user in with email and password while keeping a chosen language, "pt" or "es". That
 * language drives both the app locale and the texts set in code on this screen. It starts from the
 * device locale in onCreate, and two buttons can switch it; each switch also restyles the buttons.
 * After a successful sign-in the language is written to the user's "idioma" node in the database
 * before MainActivity opens. onStart skips this screen when a session already exists, and the
 * sign-up screen receives the current choice as an intent extra.
 */
package com.ixvovo.pontoserviciohogar

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class LoginActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Every check elsewhere compares only against "pt", so any other value shows Spanish.
     */
    private var idiomaSelecionado = "es" // Por defeito: Espanhol

    // Função para detetar se o sistema está em Português
    private fun isPortuguese(): Boolean {
        return try {
            java.util.Locale.getDefault().language.lowercase(java.util.Locale.ROOT).contains("pt")
        } catch (e: Exception) { false }
    }

    /**
     * Runs each time the activity becomes visible; a remembered session goes straight to
     * MainActivity, and finish removes this screen so Back does not return to it.
     */
    override fun onStart() {
        super.onStart()
        auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()

        // Iniciar o idioma de acordo com o sistema do telemóvel
        idiomaSelecionado = if (isPortuguese()) "pt" else "es"

        // Mapear a Interface (UI)
        val btnLangPT = findViewById<TextView>(R.id.btnLangPT)
        val btnLangES = findViewById<TextView>(R.id.btnLangES)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvSignup = findViewById<TextView>(R.id.tvGoToSignup)

        // Aplicar os textos iniciais
        atualizarTextosDaTela()

        // Ação do botão Português
        btnLangPT.setOnClickListener {
            idiomaSelecionado = "pt"
            // The field is set before the locale call, and atualizarTextosDaTela repaints the
            // screen from the field rather than from resources.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("pt"))
            atualizarTextosDaTela()
        }

        // Ação do botão Espanhol
        btnLangES.setOnClickListener {
            idiomaSelecionado = "es"
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("es"))
            atualizarTextosDaTela()
        }

        btnLogin.setOnClickListener {
            val email = findViewById<EditText>(R.id.etLoginEmail).text.toString().trim()
            val password = findViewById<EditText>(R.id.etLoginPassword).text.toString().trim()

            // Both fields must be non-empty after trimming; otherwise the "fill all fields" toast
            // is shown and no sign-in is attempted.
            if (email.isNotEmpty() && password.isNotEmpty()) {
                auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Navigation waits for the language write to complete, and a completion
                        // listener fires on failure as well as success, so a failed write still
                        // opens MainActivity. If no uid is available, the screen stays as it is.
                        auth.currentUser?.uid?.let { uid ->
                            FirebaseDatabase.getInstance().getReference("Usuarios")
                                .child(uid).child("idioma").setValue(idiomaSelecionado)
                                .addOnCompleteListener {
                                    startActivity(Intent(this, MainActivity::class.java))
                                    finish()
                                }
                        }
                    } else {
                        val msgErro = if (idiomaSelecionado == "pt") "Erro: " else "Error: "
                        // The Firebase exception message is appended to a prefix in the selected
                        // language.
                        Toast.makeText(this, msgErro + task.exception?.message, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                val msgVazio = if (idiomaSelecionado == "pt") "Preencha todos os campos" else "Completa todos los campos"
                Toast.makeText(this, msgVazio, Toast.LENGTH_SHORT).show()
            }
        }

        // Ação de ir para o Registo
        tvSignup.setOnClickListener {
            // This activity is not finished here, so Back from sign-up returns to the login
            // screen.
            val intent = Intent(this, SignupActivity::class.java)
            // Passamos idioma selecionado
            intent.putExtra("IDIOMA_ESCOLHIDO", idiomaSelecionado)
            startActivity(intent)
        }
    }

    /**
     * Looks the views up again on every call and sets the texts in the selected language. The
     * active language button is shown green and bold, and the other grey and normal. Any value
     * other than "pt" takes the Spanish branch.
     */
    private fun atualizarTextosDaTela() {
        val tvLoginWelcome = findViewById<TextView>(R.id.tvLoginWelcome)

        val btnLangPT = findViewById<TextView>(R.id.btnLangPT)
        val btnLangES = findViewById<TextView>(R.id.btnLangES)

        val etEmail = findViewById<EditText>(R.id.etLoginEmail)
        val etPassword = findViewById<EditText>(R.id.etLoginPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvSignup = findViewById<TextView>(R.id.tvGoToSignup)

        if (idiomaSelecionado == "pt") {
            tvLoginWelcome.text = "Bem-vindo"
            etEmail.hint = "E-mail"
            etPassword.hint = "Senha"
            btnLogin.text = "Entrar"
            tvSignup.text = "Não tem conta? Registe-se"

            // Efeito visual: PT Ativo, ES Inativo
            btnLangPT.setTextColor(Color.parseColor("#2E7D32"))
            btnLangPT.setTypeface(null, Typeface.BOLD)
            btnLangES.setTextColor(Color.parseColor("#888888"))
            btnLangES.setTypeface(null, Typeface.NORMAL)

        } else {
            tvLoginWelcome.text = "Bienvenido"
            etEmail.hint = "Email"
            etPassword.hint = "Contraseña"
            btnLogin.text = "Ingresar"
            tvSignup.text = "¿No tienes cuenta? Regístrate"

            // Efeito visual: ES Ativo, PT Inativo
            btnLangES.setTextColor(Color.parseColor("#2E7D32"))
            btnLangES.setTypeface(null, Typeface.BOLD)
            btnLangPT.setTextColor(Color.parseColor("#888888"))
            btnLangPT.setTypeface(null, Typeface.NORMAL)
        }
    }
}

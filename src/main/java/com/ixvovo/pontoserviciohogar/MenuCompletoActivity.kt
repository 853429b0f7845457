/*
 * Shows a grid of spending categories, a bottom navigation bar and a voice command, and each card
 * opens CategoriaDetalheActivity with a fixed category key. For a signed-in user, a live listener
 * on Usuarios/<uid>/idioma chooses Portuguese or Spanish, and traduzirInterface then relabels the
 * header, the navigation and the cards. A spoken phrase goes from iniciarComandoDeVoz to
 * onActivityResult. That either opens the matched category or, when an amount or a pay word is
 * heard, runs extrairValor and processarPagamentoVoz to debit billetera/saldo and log the payment
 * under the category's Historial. Amounts are cents in Portuguese and whole pesos in Spanish, and
 * formatarMoeda uses the same split.
 */
package com.ixvovo.pontoserviciohogar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class MenuCompletoActivity : AppCompatActivity() {

    /**
     * Matched in onActivityResult, so only results from the speech recognizer started here are
     * handled.
     */
    private val REQUEST_CODE_SPEECH = 100
    /**
     * Only initialised when a user is signed in. Voice payment reads it, so without that user a
     * spoken category only opens.
     */
    private lateinit var dbRef: DatabaseReference
    /**
     * Stays null until the first idioma snapshot arrives, and it stays null for the whole session
     * when nobody is signed in. Until then isPortuguese falls back to the device locale.
     */
    private var idiomaEscolhidoBD: Boolean? = null
    /** Removed in onDestroy. */
    private var idiomaListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_completo)

        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The same reference is reused for the language listener, the balance and each
            // category's history, so every read and write stays under this user's node.
            dbRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(user.uid)

            // Escuta o idioma do banco de dados
            idiomaListener = dbRef.child("idioma").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The listener stays attached until onDestroy, so a change can arrive after
                    // the activity is finishing; this guard keeps it from touching views that are
                    // being torn down.
                    if (isFinishing || isDestroyed) return
                    // A missing idioma value becomes an empty string and sets the flag to false.
                    // From then on Spanish overrides the device locale.
                    val dbVal = snapshot.value?.toString()?.lowercase() ?: ""
                    idiomaEscolhidoBD = dbVal.contains("pt") || dbVal.contains("port")
                    // The labels are only translated from here. Without a signed-in user, or
                    // before the first snapshot, the layout's own texts stay on screen.
                    traduzirInterface()
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        }

        // Botão de Voltar
        findViewById<ImageView>(R.id.btnBackMenu).setOnClickListener { finish() }

        // --- LÓGICA DA BARRA DE NAVEGAÇÃO ---

        findViewById<LinearLayout>(R.id.navInicio)?.setOnClickListener {
            // CLEAR_TOP brings back an existing MainActivity in this task and finishes the
            // activities above it, instead of stacking a new copy.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.navHistorialCentral)?.setOnClickListener {
            startActivity(Intent(this, HistorialGeneralActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.navPerfil)?.setOnClickListener {
            startActivity(Intent(this, PerfilActivity::class.java))
        }

        // --- LÓGICA DAS CATEGORIAS ---
        val categorias = mapOf(
            R.id.itemArriendo to "Arriendo", R.id.itemGastoComun to "GastoComun",
            R.id.itemLuz to "Luz", R.id.itemAgua to "Agua", R.id.itemInternet to "Internet",
            R.id.itemAlmozo to "Almozo", R.id.itemAuto to "Auto", R.id.itemEducacion to "Educacion",
            R.id.itemVestuario to "Vestuario", R.id.itemMascota to "Mascota",
            R.id.itemGinasio to "Ginasio", R.id.itemCine to "Cine",
            R.id.itemSalud to "Salud", R.id.itemSupermercado to "SuperMercado",
            R.id.itemJuegos to "Juegos", R.id.itemTelefonia to "Telefonia",
            R.id.itemPeluqueria to "Peluqueria", R.id.itemHotel to "Hotel",
            R.id.itemTrasporte to "Trasporte", R.id.itemContrucion to "Contrucion",
            R.id.itemJardineria to "Jardineria"
        )

        // Each value is sent as CATEGORIA_CHAVE and must be spelled exactly like the keys in
        // encontrarCategoriaNoDicionario, because a voice payment writes its history under that
        // same key. A card id missing from the layout is skipped through the safe call.
        for ((id, chave) in categorias) {
            findViewById<CardView>(id)?.setOnClickListener { abrirCategoria(chave) }
        }

        // Microfone
        findViewById<ImageView>(R.id.ivVoiceCommandMenu)?.setOnClickListener {
            iniciarComandoDeVoz()
        }
    }

    /**
     * The database choice always wins once it is known. For example, a device set to pt-BR with
     * idioma "es" gives false.
     */
    private fun isPortuguese(): Boolean {
        return idiomaEscolhidoBD ?: Locale.getDefault().language.lowercase().contains("pt")
    }

    // --- TRADUÇÃO ---
    private fun traduzirInterface() {
        val isPT = isPortuguese()

        // 1. Navegação - Usamos (as? TextView) que retorna null em vez de dar erro
        try {
            // Expects the label as the second child of each navigation item. If that child is
            // missing or is not a TextView, the item is simply left as it is.
            findViewById<LinearLayout>(R.id.navInicio)?.getChildAt(1)?.let {
                (it as? TextView)?.text = if (isPT) "Início" else "Inicio"
            }
            findViewById<LinearLayout>(R.id.navHistorialCentral)?.getChildAt(1)?.let {
                (it as? TextView)?.text = if (isPT) "Histórico" else "Historial"
            }
            findViewById<LinearLayout>(R.id.navPerfil)?.getChildAt(1)?.let {
                (it as? TextView)?.text = "Perfil"
            }

            // Header
            (findViewById<View>(R.id.topBarMenu) as? ViewGroup)?.let { header ->
                for (i in 0 until header.childCount) {
                    // Only direct children are scanned, and the first TextView found is the one
                    // relabelled as the title.
                    val child = header.getChildAt(i)
                    if (child is TextView) {
                        child.text = if (isPT) "Menu Completo" else "Menú Completo"
                        break
                    }
                }
            }
        } catch (e: Exception) { /* Se falhar aqui, o resto continua funcionando */ }

        // 2. Traduzir os Cards individualmente
        traduzirTextoDoCard(R.id.itemArriendo, if (isPT) "Aluguel" else "Arriendo")
        traduzirTextoDoCard(R.id.itemGastoComun, if (isPT) "Condomínio" else "Gasto Común")
        traduzirTextoDoCard(R.id.itemLuz, "Luz")
        traduzirTextoDoCard(R.id.itemAgua, if (isPT) "Água" else "Agua")
        traduzirTextoDoCard(R.id.itemInternet, "Internet")
        traduzirTextoDoCard(R.id.itemAlmozo, if (isPT) "Almoço" else "Almuerzo")
        traduzirTextoDoCard(R.id.itemAuto, if (isPT) "Carro" else "Auto")
        traduzirTextoDoCard(R.id.itemEducacion, if (isPT) "Educação" else "Educación")
        traduzirTextoDoCard(R.id.itemVestuario, if (isPT) "Vestuário" else "Vestuario")
        traduzirTextoDoCard(R.id.itemMascota, if (isPT) "Mascote" else "Mascota")
        traduzirTextoDoCard(R.id.itemGinasio, if (isPT) "Ginásio" else "Gimnasio")
        traduzirTextoDoCard(R.id.itemCine, if (isPT) "Cinema" else "Cine")
        traduzirTextoDoCard(R.id.itemSalud, if (isPT) "Saúde" else "Salud")
        traduzirTextoDoCard(R.id.itemSupermercado, "Supermercado")
        traduzirTextoDoCard(R.id.itemJuegos, if (isPT) "Jogos" else "Juegos")
        traduzirTextoDoCard(R.id.itemTelefonia, if (isPT) "Telefonia" else "Telefonía")
        traduzirTextoDoCard(R.id.itemPeluqueria, if (isPT) "Cabeleireiro" else "Peluquería")
        traduzirTextoDoCard(R.id.itemHotel, "Hotel")
        traduzirTextoDoCard(R.id.itemTrasporte, "Transporte")
        traduzirTextoDoCard(R.id.itemContrucion, if (isPT) "Construção" else "Construcción")
        traduzirTextoDoCard(R.id.itemJardineria, if (isPT) "Jardinagem" else "Jardinería")
    }

    /**
     * A missing card or an error inside one card leaves only that card untranslated, and the calls
     * for the later cards still run.
     */
    private fun traduzirTextoDoCard(cardId: Int, novoTexto: String) {
        try {
            val card = findViewById<CardView>(cardId)
            if (card != null) {
                alterarTextoDentro(card, novoTexto)
            }
        } catch (e: Exception) {
            // Ignora erros ao traduzir o card
        }
    }

    // Função auxiliar que procura o TextView dentro do Card e muda o texto
    private fun alterarTextoDentro(viewGroup: ViewGroup, novoTexto: String) {
        // Depth-first search. The return ends only the current level, so after a nested group
        // comes back, the loop goes on to that group's later siblings.
        for (i in 0 until viewGroup.childCount) {
            val filho = viewGroup.getChildAt(i)
            if (filho is TextView) {
                filho.text = novoTexto
                return // Já achou e traduziu, pode parar
            } else if (filho is ViewGroup) {
                alterarTextoDentro(filho, novoTexto) // Continua procurando dentro
            }
        }
    }

    private fun iniciarComandoDeVoz() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The recognizer language follows the same language choice as the labels, so
            // Portuguese phrases are heard as pt-BR and Spanish ones as es-CL.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (isPortuguese()) "pt-BR" else "es-CL")
            putExtra(RecognizerIntent.EXTRA_PROMPT, if (isPortuguese()) "O que deseja pagar?" else "¿Qué desea pagar?")
        }
        // When no installed app handles ACTION_RECOGNIZE_SPEECH, startActivityForResult throws
        // ActivityNotFoundException, which is caught here and shown as a short toast.
        try { startActivityForResult(intent, REQUEST_CODE_SPEECH) } catch (e: Exception) {
            Toast.makeText(this, "Erro microfone.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SPEECH && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first and most likely transcription is used, lowercased so that it matches
            // the lowercase synonyms and number words.
            val text = result?.get(0)?.lowercase() ?: ""
            val valor = extrairValor(text)
            // Any amount or pay word goes down the payment path. For example, "pagar luz" has an
            // amount of 0 but still reaches processarPagamentoVoz, which then only opens Luz,
            // while a plain "luz" goes straight to abrirCategoriaPorVoz.
            if (valor > 0 || text.contains("pagar") || text.contains("pago")) {
                processarPagamentoVoz(text, valor)
            } else {
                abrirCategoriaPorVoz(text)
            }
        }
    }

    private fun extrairValor(frase: String): Long {
        var f = frase.lowercase()
        // Only whole number words become digits, so "consumo" and "dezembro" stay as they are.
        f = f.replace("\\bum\\b".toRegex(), "1").replace("\\buma\\b".toRegex(), "1").replace("\\bdois\\b".toRegex(), "2").replace("\\bduas\\b".toRegex(), "2").replace("\\bdez\\b".toRegex(), "10").replace("\\bcem\\b".toRegex(), "100")
        if (isPortuguese()) {
            // "." is the thousands separator and is dropped, so "1.500 reais" is 1500 reais.
            val valores = "([0-9]+[.,]?[0-9]*)".toRegex().findAll(f.replace(".", "")).toList()
            // The Portuguese branch returns cents. For example, "pagar 12,50 de luz" finds
            // "12,50", has no "centavo", and gives 12.5 * 100 = 1250.
            var totalCentavos = 0L
            if (f.contains("centavo")) {
                if (f.contains("real") || f.contains("reais")) {
                    // Both the reais and the centavos need digits. "10 reais e 50 centavos" gives
                    // 10 * 100 + 50 = 1050, but if only one number is found the total stays 0.
                    if (valores.size >= 2) {
                        val r = valores[0].value.replace(",", ".").toFloatOrNull() ?: 0f
                        val c = valores[1].value.replace(",", ".").toFloatOrNull() ?: 0f
                        totalCentavos = (r * 100).toLong() + c.toLong()
                    }
                } else if (valores.isNotEmpty()) {
                    val n = valores[0].value.replace(",", ".").toFloatOrNull() ?: 0f
                    // Valores abaixo de 1 são tratados como fração; os demais já estão em centavos
                    totalCentavos = if (n < 1f) (n * 100).toLong() else n.toLong()
                }
            } else if (valores.isNotEmpty()) {
                val n = valores[0].value.replace(",", ".").toFloatOrNull() ?: 0f
                totalCentavos = (n * 100).toLong()
            }
            return totalCentavos
        } else {
            // The Spanish branch returns whole pesos with no cents, which matches formatarMoeda
            // showing the number unscaled for CLP.
            f = f.replace(" pesos", "").replace(" peso", "")
            if (f.contains(" mil")) {
                // Only the number just before " mil" counts. For example, "15 mil pesos" becomes
                // "15 mil", which gives 15 * 1000 = 15000.
                return (("[0-9][0-9.,]*".toRegex().findAll(f.split(" mil")[0]).lastOrNull()?.value ?: "").replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0L) * 1000
            }
            // Only the first number counts, with its thousand separators stripped, so "12.500 el
            // día 5" gives 12500. Text with no digits gives 0.
            return ("[0-9][0-9.,]*".toRegex().find(f)?.value ?: "").replace(".", "").replace(",", "").replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0L
        }
    }

    private fun processarPagamentoVoz(texto: String, valor: Long) {
        val cat = encontrarCategoriaNoDicionario(texto)
        // Three outcomes: a known category with an amount and a signed-in user tries to pay, a
        // known category without those only opens, and no category shows "not understood".
        if (cat.isNotEmpty() && valor > 0 && ::dbRef.isInitialized) {
            dbRef.child("billetera").child("saldo").get().addOnSuccessListener { dS ->
                val sAtual = dS.value?.toString()?.toLongOrNull() ?: 0L
                // The balance is stored in the same unit as valor. A missing or non-numeric
                // balance counts as 0 and is always insufficient for a positive amount. The
                // payment is taken from the balance as stored at the write.
                if (sAtual >= valor) {
                    // The decrement is applied on the server with increment, not as a written
                    // total. It is sent before the history entry, and the two writes are
                    // independent.
                    dbRef.child("billetera").child("saldo").setValue(ServerValue.increment(-valor))
                    val data = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(System.currentTimeMillis())
                    val hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis())
                    // push() gives each payment its own child key, so repeated payments for the
                    // same category never overwrite each other.
                    dbRef.child(cat).child("Historial").push().setValue(mapOf(
                        "fecha" to data,
                        "hora" to hora,
                        "texto" to "Pago por Voz",
                        "valor" to valor
                    )).addOnSuccessListener {
                        // The toast and the navigation wait for the history write, so a failed
                        // history write shows nothing here even if the balance was already
                        // debited.
                        val msgSucesso = "✅ Pago ${formatarMoeda(valor)}!"
                        Toast.makeText(this, msgSucesso, Toast.LENGTH_LONG).show()
                        abrirCategoria(cat)
                    }
                } else {
                    val msgErro = if (isPortuguese()) "Saldo insuficiente!" else "Saldo insuficiente!"
                    Toast.makeText(this, msgErro, Toast.LENGTH_LONG).show()
                }
            }
        } else if (cat.isNotEmpty()) {
            abrirCategoria(cat)
        } else {
            val msg = if (isPortuguese()) "Não entendi." else "No entendí."
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reached when the phrase has no amount and no pay word. It uses the same lookup as payments,
     * but its failure message is different.
     */
    private fun abrirCategoriaPorVoz(texto: String) {
        val cat = encontrarCategoriaNoDicionario(texto)
        if (cat.isNotEmpty()) {
            abrirCategoria(cat)
        } else {
            val msg = if (isPortuguese()) "Não reconhecido." else "No reconocido."
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns an empty string when nothing matches, and both callers test for that. The result is
     * always one of these keys, which are the same as the card keys in onCreate.
     */
    private fun encontrarCategoriaNoDicionario(texto: String): String {
        val dicionario = mapOf(
            "Arriendo" to listOf("aluguel", "arriendo", "renta", "alquiler"),
            "GastoComun" to listOf("condomínio", "condominio", "gastos", "comunes", "común", "edificio"),
            "Luz" to listOf("luz", "energia", "elétrica", "eletrica", "electricidad"),
            "Agua" to listOf("agua", "água"),
            "Internet" to listOf("internet", "wifi", "fibra"),
            "Almozo" to listOf("almoço", "almoco", "almozo", "comida", "restaurante", "almuerzo"),
            "Auto" to listOf("auto", "carro", "gasolina", "peaje", "bencina"),
            "Educacion" to listOf("educação", "educacao", "educacion", "educación", "educacio", "escola", "escuela", "colegio", "universidad"),
            "Vestuario" to listOf("vestuário", "vestuario", "roupa", "ropa", "zapatos", "sapatos"),
            "Mascota" to listOf("mascota", "cão", "cao", "perro", "gato", "mascote", "veterinario", "veterinário"),
            "Ginasio" to listOf("ginásio", "ginasio", "gimnasio", "academia"),
            "Cine" to listOf("cine", "cinema", "filme", "película", "pelicula"),
            "Salud" to listOf("saúde", "saude", "salud", "médico", "medico", "farmácia", "farmacia"),
            "SuperMercado" to listOf("supermercado", "compras", "mercado"),
            "Juegos" to listOf("jogos", "juegos", "playstation", "xbox"),
            "Telefonia" to listOf("telefone", "telefonia", "telefonía", "celular", "plan", "plano"),
            "Peluqueria" to listOf("peluqueria", "peluquería", "cabeleireiro", "cabelereiro", "barba", "peluquero", "corte"),
            "Hotel" to listOf("hotel", "viagem", "viaje", "hospedaje"),
            "Trasporte" to listOf("transporte", "trasporte", "uber", "taxi", "bus", "micro", "metro"),
            "Contrucion" to listOf("construção", "construcao", "contrucion", "construcción", "construccion", "obra", "materiales", "materiais"),
            "Jardineria" to listOf("jardinagem", "jardineria", "jardinería", "plantas", "jardeneria", "jardim", "jardin")
        )
        for ((chave, sinonimos) in dicionario) {
            // A synonym matches as a whole word, plural included, and the first key in declaration
            // order wins, because mapOf keeps insertion order.
            if (sinonimos.any { "(?<!\\p{L})${Regex.escape(it)}(e?s)?(?!\\p{L})".toRegex().containsMatchIn(texto) }) return chave
        }
        return ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is only non-null when dbRef was assigned in onCreate, so this call never
        // touches an uninitialised dbRef.
        idiomaListener?.let { dbRef.child("idioma").removeEventListener(it) }
    }

    private fun abrirCategoria(nome: String) {
        val intent = Intent(this, CategoriaDetalheActivity::class.java)
        intent.putExtra("CATEGORIA_CHAVE", nome)
        startActivity(intent)
    }

    /**
     * Maps a category key to its display label for the current language. Keys whose label is the
     * same in both languages, such as "Luz", come back unchanged.
     */
    private fun traduzirNomeParaAviso(c: String): String {
        val isPT = isPortuguese()
        return when(c) {
            "Arriendo" -> if(isPT) "Aluguel" else "Arriendo"
            "Peluqueria" -> if(isPT) "Cabeleireiro" else "Peluquería"
            "Contrucion" -> if(isPT) "Construção" else "Construcción"
            "Trasporte" -> "Transporte"
            "SuperMercado" -> "Supermercado"
            "GastoComun" -> if(isPT) "Condomínio" else "Gasto Común"
            "Jardineria" -> if(isPT) "Jardinagem" else "Jardinería"
            "Almozo" -> if(isPT) "Almoço" else "Almuerzo"
            else -> c
        }
    }

    private fun formatarMoeda(valor: Long): String {
        return if (isPortuguese()) {
            // The input is in cents, so 1250 is divided by 100 and formatted as Brazilian reais,
            // giving 12,50.
            NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(valor / 100.0)
        } else {
            "$ " + NumberFormat.getNumberInstance(Locale("es", "CL")).format(valor) + " CLP"
        }
    }
}

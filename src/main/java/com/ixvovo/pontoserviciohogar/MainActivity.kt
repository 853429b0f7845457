/*
 * Runs the home screen of a household-expense app whose data lives in Firebase Realtime Database
 * under Usuarios/<uid>. Signed-out users are sent to the login screen. For a signed-in user,
 * onCreate starts listeners for the stored language, the subscription state and the app version,
 * wires the cards and the navigation, and schedules a daily worker. Each language change and each
 * resume reads the user node once. That read sums this month's Historial entries per category into
 * carousel cards and lists the five newest payments. Voice commands go through speech recognition
 * and keyword matching, then either pay from billetera/saldo or open a category screen.
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bumptech.glide.Glide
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
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var dbRef: DatabaseReference

    private lateinit var carrosselAdapter: CarrosselAdapter
    private var viewPager: ViewPager2? = null
    private var llIndicador: LinearLayout? = null
    private var llUltimosPagos: LinearLayout? = null
    private var tvSemPagos: TextView? = null
    /**
     * Stays null until the first idioma snapshot arrives. Until then isPortuguese falls back to
     * the device locale.
     */
    private var idiomaEscolhidoBD: Boolean? = null
    /** The language and version listeners, removed in onDestroy. */
    private var idiomaListener: ValueEventListener? = null
    private var versaoListener: ValueEventListener? = null
    /** The dots' page callback, replaced on each reload of the carousel. */
    private var paginaCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Matched in onActivityResult to pick out the speech recognizer's reply.
     */
    private val REQUEST_CODE_VOZ = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        if (user != null) {
            dbRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(user.uid)

            // Every change to idioma re-labels the screen and reloads the carousel and the payment
            // list, so labels and currency format always follow the stored choice.
            idiomaListener = dbRef.child("idioma")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (isFinishing || isDestroyed) return

                        // A missing value becomes "" and counts as Spanish. Any value containing
                        // "pt" or "port" counts as Portuguese: "Português" lowercases to
                        // "português", which contains "port", so the result is true, while "es"
                        // gives false.
                        val valorBD = snapshot.getValue(String::class.java) ?: ""
                        val valorLower = valorBD.lowercase(Locale.ROOT)
                        idiomaEscolhidoBD =
                            valorLower.contains("pt") || valorLower.contains("port")
                        traduzirInterface()
                        carregarDadosDoCerebro()
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })

            // carregarDadosDoCerebro, called from the listener callbacks, uses carrosselAdapter.
            // iniciarInterface creates that adapter in this same call, before any Firebase
            // callback can run on the main thread.
            verificarAcesso()
            iniciarInterface()
            iniciarNavegacao()
            verificarVersaoApp()
            // Daily due-day alerts, scheduled once a user is signed in.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("AlertWorker", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequest.Builder(AlertWorker::class.java, 1, TimeUnit.DAYS).build())
        } else {
            // finish() removes this screen, so pressing back from login does not return to it.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Prefers the language stored in the database. If none has arrived yet, it uses the device
     * language, so a device set to "pt" shows Portuguese until a snapshot says otherwise.
     */
    private val isPortuguese: Boolean
        get() {
            if (idiomaEscolhidoBD != null) return idiomaEscolhidoBD!!
            val lang = Locale.getDefault().language.lowercase(Locale.ROOT)
            return lang.contains("pt")
        }

    /**
     * The recognizer's language and prompt follow isPortuguese: pt-BR or es-CL. If no activity can
     * handle the intent, startActivityForResult throws and a toast is shown instead.
     */
    private fun iniciarReconhecimentoVoz() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (isPortuguese) "pt-BR" else "es-CL")
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, if (isPortuguese) "O que deseja pagar?" else "¿Qué desea pagar?")
        try {
            startActivityForResult(intent, REQUEST_CODE_VOZ)
        } catch (e: Exception) {
            Toast.makeText(this, "Erro no microfone", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VOZ && resultCode == RESULT_OK && data != null) {
            val resultados = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val textoReconhecido = resultados?.get(0)?.lowercase(Locale.ROOT) ?: ""
            val valorExtraido = extrairValor(textoReconhecido)
            val categoriaChave = identificarCategoria(textoReconhecido)

            if (categoriaChave.isNotEmpty()) {
                if (valorExtraido > 0 || textoReconhecido.contains("pagar") || textoReconhecido.contains("pago")) {
                    executarPagamentoVoz(categoriaChave, valorExtraido)
                } else {
                    abrirCategoria(categoriaChave)
                }
            } else {
                processarComandoVozGeral(textoReconhecido)
            }
        }
    }

    /**
     * Returns the first key, in declared order, with a keyword in the text as a whole word, plural
     * included. "" means no category matched.
     */
    private fun identificarCategoria(t: String): String {
        // Palabras clave (PT y ES) que identifican cada categoría
        val map = mapOf(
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
        // The lookbehind and lookahead reject letters on either side, so "luz" does not match
        // inside "reluz". The optional "s"/"es" accepts plurals such as "perros". Keys are checked
        // in map order, so "agua y luz" returns Luz, which is declared before Agua.
        for (entry in map.entries) {
            for (p in entry.value) {
                if (Regex("(?<!\\p{L})${Regex.escape(p)}(e?s)?(?!\\p{L})").containsMatchIn(t)) return entry.key
            }
        }
        return ""
    }

    /**
     * Returns centavos when isPortuguese and whole pesos otherwise, matching how formatarMoeda
     * reads the value. It returns 0 when no number is found.
     */
    private fun extrairValor(frase: String): Long {
        val t = frase.lowercase(Locale.ROOT)

        // Spoken number words become digits before the regex runs. For example, "dez reais"
        // becomes "10 reais". Only whole words count, so "dezembro" stays as it is.
        val textoComAlgarismos = t
            .replace(Regex("\\bum\\b"), "1").replace(Regex("\\buma\\b"), "1")
            .replace(Regex("\\bdois\\b"), "2").replace(Regex("\\bduas\\b"), "2")
            .replace(Regex("\\bdez\\b"), "10").replace(Regex("\\bcem\\b"), "100")

        // Portuguese branch: the result is always a count of centavos.
        if (isPortuguese) {
            var totalCentavos = 0L
            // "." is the thousands separator and is dropped, so "1.500" is 1500. "," joins digits
            // into one number, so "2,50" is a single match and parses as 2.5.
            val regex = Regex("([0-9]+[.,]?[0-9]*)")
            // The dot removal applies to the whole text before matching. A leftover comma stays
            // inside a match and becomes the decimal point below.
            val numerosEncontrados = regex.findAll(textoComAlgarismos.replace(".", "")).toList()

            // With both "real(s)" and "centavo(s)" present, the first number gives reais and the
            // second gives centavos: "10 reais e 50 centavos" gives 10*100 + 50 = 1050. With fewer
            // than two numbers the result stays 0.
            if (textoComAlgarismos.contains("centavo")) {
                if (textoComAlgarismos.contains("real") || textoComAlgarismos.contains("reais")) {
                    if (numerosEncontrados.size >= 2) {
                        val vR = numerosEncontrados[0].value.replace(",", ".").toFloatOrNull() ?: 0F
                        val vC = numerosEncontrados[1].value.replace(",", ".").toFloatOrNull() ?: 0F
                        totalCentavos = (100 * vR).toLong() + vC.toLong()
                    }
                } else {
                    // Only centavos are spoken: "50 centavos" gives 50, and "0,5 centavos" gives
                    // 0.5 < 1, so 100*0.5 = 50.
                    if (numerosEncontrados.isNotEmpty()) {
                        val vC = numerosEncontrados[0].value.replace(",", ".").toFloatOrNull() ?: 0F
                        // Un valor menor que 1 se toma como fracción de real
                        totalCentavos = if (vC < 1.0f) (100 * vC).toLong() else vC.toLong()
                    }
                }
            } else {
                // No centavos are mentioned, so the first number is taken as reais: "2,50" becomes
                // 2.5 and 250 centavos, and "1.500 reais" becomes 150000.
                if (numerosEncontrados.isNotEmpty()) {
                    val vR = numerosEncontrados[0].value.replace(",", ".").toFloatOrNull() ?: 0F
                    totalCentavos = (100 * vR).toLong()
                }
            }
            return totalCentavos
        } else {
            // CLP: soporte para la palabra "mil"
            var textoLimpio = textoComAlgarismos.replace(" pesos", "").replace(" peso", "")

            // Ej.: "10 mil" -> 10000
            if (textoLimpio.contains(" mil")) {
                // Only the number just before the first " mil" counts, and anything after it is
                // ignored.
                val partes = textoLimpio.split(" mil")
                // "pagar 10 mil pesos" becomes "pagar 10 mil", so partes[0] is "pagar 10". Its
                // last number, 10, times 1000 gives 10000. With no number before " mil" the result
                // is 0.
                val numeroBase = (Regex("[0-9][0-9.,]*").findAll(partes[0]).lastOrNull()?.value ?: "").replace(Regex("[^0-9]"), "").toLongOrNull() ?: 0L
                return numeroBase * 1000
            }

            // Only the first number counts, with its thousands separators removed, so "1.500 pesos
            // el día 5" gives 1500.
            val algarismos = (Regex("[0-9][0-9.,]*").find(textoLimpio)?.value ?: "").replace(".", "").replace(",", "").replace(Regex("[^0-9]"), "")
            // An empty match gives null from toLongOrNull, and therefore 0.
            return algarismos.toLongOrNull() ?: 0L
        }
    }

    /**
     * A zero or negative amount never touches the wallet; it only opens the category screen.
     */
    private fun executarPagamentoVoz(categoria: String, valor: Long) {
        if (valor <= 0) {
            abrirCategoria(categoria)
            return
        }

        val bRef = dbRef.child("billetera").child("saldo")
        // The balance is read once for the check, and the payment is taken from it as stored at
        // the write. A missing or non-numeric saldo counts as 0.
        bRef.get().addOnSuccessListener { s ->
            val saldoAtual = s.value.toString().toLongOrNull() ?: 0L
            if (saldoAtual >= valor) {
                // ServerValue.increment is applied by the server to whatever saldo holds at write
                // time. The check above used the value read earlier.
                bRef.setValue(ServerValue.increment(-valor))

                // Dates are stored as dd/MM/yyyy and times as HH:mm. carregarDadosDoCerebro
                // matches "/MM/yyyy" inside fecha, and converterParaMillis parses the same
                // pattern, so these formats must stay in step.
                val sdfData = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                val dataAtual = sdfData.format(System.currentTimeMillis())
                val sdfHora = SimpleDateFormat("HH:mm", Locale.getDefault())
                val horaAtual = sdfHora.format(System.currentTimeMillis())

                // push() creates a new unique key per payment, so repeated voice payments never
                // overwrite each other. valor is stored in the same unit extrairValor returned.
                dbRef.child(categoria).child("Historial").push().setValue(
                    mapOf(
                        "fecha" to dataAtual,
                        "hora" to horaAtual,
                        "texto" to "Pago por Voz",
                        "valor" to valor
                    )
                )

                Toast.makeText(this, "✅ Pago " + formatarMoeda(valor) + "!", Toast.LENGTH_SHORT).show()
                abrirCategoria(categoria)
            } else {
                Toast.makeText(this, if(isPortuguese) "Saldo insuficiente!" else "¡Saldo insuficiente!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Substrings are checked in order and the first hit wins, so "menu perfil" opens the full
     * menu. Text with none of them does nothing.
     */
    private fun processarComandoVozGeral(c: String) {
        if (c.contains("menu") || c.contains("completo")) {
            startActivity(Intent(this, MenuCompletoActivity::class.java))
        } else if (c.contains("perfil")) {
            startActivity(Intent(this, PerfilActivity::class.java))
        } else if (c.contains("historial")) {
            startActivity(Intent(this, HistorialGeneralActivity::class.java))
        }
    }

    /**
     * Passes the database key, such as "GastoComun", not the translated label, so the detail
     * screen can find the matching node.
     */
    private fun abrirCategoria(nome: String) {
        val i = Intent(this, CategoriaDetalheActivity::class.java)
        i.putExtra("CATEGORIA_CHAVE", nome)
        startActivity(i)
    }

    /**
     * In Portuguese v is centavos: 1050 becomes 10.50 in BRL format. In Spanish v is pesos with
     * grouping: 15000 becomes "$ 15.000 CLP".
     */
    private fun formatarMoeda(v: Long): String {
        return if (isPortuguese) {
            val f = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
            f.format(v / 100.0)
        } else {
            val f = NumberFormat.getNumberInstance(Locale("es", "CL"))
            "$ " + f.format(v) + " CLP"
        }
    }

    /**
     * Maps a database key to its label in the current language. Keys without a case here, such as
     * Luz and Agua, are returned unchanged.
     */
    private fun traduzirNome(c: String): String {
        val isPT = isPortuguese
        return when (c) {
            "Arriendo" -> if (isPT) "Aluguel" else "Arriendo"
            "GastoComun" -> if (isPT) "Condomínio" else "Gasto Común"
            "Internet" -> if (isPT) "Internet e Tel" else "Internet y Tel"
            "Almozo" -> if (isPT) "Almoço" else "Almuerzo"
            "SuperMercado" -> "Supermercado"
            "Telefonia" -> if (isPT) "Telefonia" else "Telefonía"
            "Trasporte" -> "Transporte"
            "Contrucion" -> if (isPT) "Construção" else "Construcción"
            "Auto" -> if (isPT) "Carro" else "Auto"
            "Cine" -> if (isPT) "Cinema" else "Cine"
            "Hotel" -> "Hotel"
            "Salud" -> if (isPT) "Saúde" else "Salud"
            "Vestuario" -> if (isPT) "Vestuário" else "Vestuario"
            "Mascota" -> if (isPT) "Mascote" else "Mascota"
            "Ginasio" -> if (isPT) "Ginásio" else "Gimnasio"
            "Educacion" -> if (isPT) "Educação" else "Educación"
            "Jardineria" -> if (isPT) "Jardinagem" else "Jardinería"
            "Peluqueria" -> if (isPT) "Cabeleireiro" else "Peluquería"
            "Juegos" -> if (isPT) "Jogos" else "Juegos"
            else -> c
        }
    }

    /**
     * Reads the whole user node once. Each call rebuilds the carousel and the latest-payments list
     * from scratch.
     */
    private fun carregarDadosDoCerebro() {
        dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFinishing || isDestroyed) return

                // Both values are zero-padded ("MM", "yyyy") so they line up with the stored
                // dd/MM/yyyy dates.
                val sdfMes = SimpleDateFormat("MM", Locale.getDefault())
                val sdfAno = SimpleDateFormat("yyyy", Locale.getDefault())
                val mesAtualSistema = sdfMes.format(System.currentTimeMillis())
                val anoAtualSistema = sdfAno.format(System.currentTimeMillis())

                var totalGeralMes = 0L
                val carrosselAcumulado = ArrayList<CarrosselItem>()

                // Only these keys are scanned. A Historial stored under any other key is not
                // counted or listed.
                val categorias = listOf(
                    "Arriendo", "GastoComun", "Luz", "Agua", "Internet", "Almozo", "Auto",
                    "Educacion", "Vestuario", "Mascota", "Ginasio", "Cine", "Salud",
                    "SuperMercado", "Juegos", "Telefonia", "Peluqueria", "Hotel", "Trasporte",
                    "Contrucion", "Jardineria"
                )

                val todosPagamentosRecords = ArrayList<PagamentoGeral>()

                for (f in categorias) {
                    val historialNode = snapshot.child(f).child("Historial")
                    var totalFatura = 0L

                    for (item in historialNode.children) {
                        val dStr = item.child("fecha").value?.toString() ?: ""
                        // valor is read through toString, so a missing or non-numeric value adds
                        // 0.
                        val vNum = item.child("valor").value.toString().toLongOrNull() ?: 0L
                        val hStr = item.child("hora").value?.toString() ?: "00:00"

                        // Only entries whose fecha contains "/<current MM>/<current yyyy>" add to
                        // the month's total. The list below takes every entry regardless of month.
                        if (dStr.contains("/$mesAtualSistema/$anoAtualSistema")) {
                            totalFatura += vNum
                        }
                        // A fecha or hora that fails to parse gives timestamp 0, so that payment
                        // sorts after all dated ones.
                        todosPagamentosRecords.add(PagamentoGeral(traduzirNome(f) + ": Pago", dStr, converterParaMillis(dStr, hStr)))
                    }

                    totalGeralMes += totalFatura
                    // A category with no payment this month gets no card.
                    if (totalFatura > 0) {
                        carrosselAcumulado.add(CarrosselItem(traduzirNome(f), if (isPortuguese) "GASTO DO MÊS:" else "GASTO ESTE MES:", formatarMoeda(totalFatura), if (isPortuguese) "Registado" else "Registrado", true))
                    }
                }

                // The total card always comes first, so the carousel and its dots always have at
                // least one item.
                val cardTotalMensual = CarrosselItem(if (isPortuguese) "Meu Resumo" else "Mi Resumen", if (isPortuguese) "GASTO TOTAL DO MÊS:" else "GASTO TOTAL DEL MES:", formatarMoeda(totalGeralMes), if (totalGeralMes == 0L) "Tudo limpo! ✨" else "Soma Total", isPago = true, isTotal = true)
                val listaFinal = mutableListOf(cardTotalMensual)
                listaFinal.addAll(carrosselAcumulado)

                carrosselAdapter.atualizarLista(listaFinal)
                configurarBolinhasCarrossel(listaFinal.size)

                // Newest first by timestamp, then the five most recent are shown.
                if (todosPagamentosRecords.size > 1) {
                    todosPagamentosRecords.sortByDescending{ it.timestamp }
                }
                mostrarUltimosPagos(todosPagamentosRecords.take(5))
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Each navigation LinearLayout is expected to hold its label TextView as child 1. If the
     * layout differs, the safe cast gives null and that label is left as it is.
     */
    private fun traduzirInterface() {
        val isPT = isPortuguese

        try {
            val tvInicio = findViewById<LinearLayout>(R.id.navInicio)?.getChildAt(1) as? TextView
            tvInicio?.text = if (isPT) "Início" else "Inicio"

            val tvHistorial = findViewById<LinearLayout>(R.id.navHistorialCentral)?.getChildAt(1) as? TextView
            tvHistorial?.text = if (isPT) "Histórico" else "Historial"

            val tvPerfil = findViewById<LinearLayout>(R.id.navPerfil)?.getChildAt(1) as? TextView
            tvPerfil?.text = "Perfil"

            val txtPagTitulo = findViewById<TextView>(R.id.tvUltimosPagosTitle)
            txtPagTitulo?.text = if (isPT) "Últimos Pagamentos" else "Últimos Pagos"

            tvSemPagos?.text = if (isPT) "Sem pagamentos." else "Sin pagos."
        } catch (e: Exception) { }

        traduzirTextoDoCard(R.id.cardArriendo, if (isPT) "Aluguel" else "Arriendo")
        traduzirTextoDoCard(R.id.cardGastos, if (isPT) "Condomínio" else "Gasto Común")
        traduzirTextoDoCard(R.id.cardLuz, "Luz")
        traduzirTextoDoCard(R.id.cardAgua, if (isPT) "Água" else "Agua")
        traduzirTextoDoCard(R.id.cardInternet, if (isPT) "Internet e Tel" else "Internet y Tel")
        traduzirTextoDoCard(R.id.cardMenuCompleto, if (isPT) "MENU\nCompleto" else "MENÚ\nCompleto")
    }

    /**
     * A card that is missing from the layout is skipped without error.
     */
    private fun traduzirTextoDoCard(cardId: Int, novoTexto: String) {
        try {
            val card = findViewById<CardView>(cardId)
            if (card != null) {
                alterarTextoDentro(card, novoTexto)
            }
        } catch (e: Exception) { }
    }

    /**
     * Depth-first walk. At each level it stops at the first direct TextView child, but nested
     * groups before that child are searched first, so more than one TextView can receive the text.
     */
    private fun alterarTextoDentro(viewGroup: ViewGroup, novoTexto: String) {
        for (i in 0 until viewGroup.childCount) {
            val filho = viewGroup.getChildAt(i)
            if (filho is TextView) {
                filho.text = novoTexto
                return
            } else if (filho is ViewGroup) {
                alterarTextoDentro(filho, novoTexto)
            }
        }
    }

    /**
     * The adapter starts empty and is filled by the first carregarDadosDoCerebro result.
     */
    private fun iniciarInterface() {
        viewPager = findViewById(R.id.vpResumoCarrossel)
        llIndicador = findViewById(R.id.llIndicadorCarrossel)
        llUltimosPagos = findViewById(R.id.llUltimosPagosMain)
        tvSemPagos = findViewById(R.id.tvMainSemPagos)

        carrosselAdapter = CarrosselAdapter(emptyList())
        viewPager?.adapter = carrosselAdapter

        findViewById<CardView>(R.id.cardArriendo)?.setOnClickListener { abrirCategoria("Arriendo") }
        findViewById<CardView>(R.id.cardGastos)?.setOnClickListener { abrirCategoria("GastoComun") }
        findViewById<CardView>(R.id.cardLuz)?.setOnClickListener { abrirCategoria("Luz") }
        findViewById<CardView>(R.id.cardAgua)?.setOnClickListener { abrirCategoria("Agua") }
        findViewById<CardView>(R.id.cardInternet)?.setOnClickListener { abrirCategoria("Internet") }
        findViewById<CardView>(R.id.cardMenuCompleto)?.setOnClickListener { startActivity(Intent(this, MenuCompletoActivity::class.java)) }
    }

    /**
     * The profile tab and the top logo both open PerfilActivity.
     */
    private fun iniciarNavegacao() {
        findViewById<LinearLayout>(R.id.navPerfil)?.setOnClickListener { startActivity(Intent(this, PerfilActivity::class.java)) }
        findViewById<ImageView>(R.id.ivLogoApp)?.setOnClickListener { startActivity(Intent(this, PerfilActivity::class.java)) }
        findViewById<LinearLayout>(R.id.navHistorialCentral)?.setOnClickListener { startActivity(Intent(this, HistorialGeneralActivity::class.java)) }

        // Campana: muestra el saldo de la Billetera
        findViewById<ImageView>(R.id.ivNotification)?.setOnClickListener { mostrarPopUpNotificacoes() }


        findViewById<ImageView>(R.id.ivVoiceCommand)?.setOnClickListener { iniciarReconhecimentoVoz() }
    }

    // Función para mostrar el saldo disponible en la Billetera
    private fun mostrarPopUpNotificacoes() {
        // Lee el nodo "billetera" -> "saldo"
        val bRef = dbRef.child("billetera").child("saldo")

        // saldo goes through formatarMoeda, so in Portuguese the stored number is shown as
        // centavos. A missing value shows as 0.
        bRef.get().addOnSuccessListener { s ->
            val saldoAtual = s.value.toString().toLongOrNull() ?: 0L
            val saldoFormatado = formatarMoeda(saldoAtual)

            val frase = if (isPortuguese) "O teu saldo na Billetera é de $saldoFormatado." else "Tu saldo en la Billetera es de $saldoFormatado."

            val alert = AlertDialog.Builder(this)
            alert.setTitle("Notificações")
            alert.setMessage(frase)
            alert.setPositiveButton("OK", null)
            alert.show()
        }
    }

    /**
     * Skips when the logo view is absent. An empty or missing fotoUrl leaves the current image in
     * place.
     */
    private fun carregarFotoNoTopo() {
        val ivLogo = findViewById<ImageView>(R.id.ivLogoApp)
        if (ivLogo == null) return

        val perfilRef = dbRef.child("fotoUrl")
        perfilRef.get().addOnSuccessListener { s ->
            if (isFinishing || isDestroyed) return@addOnSuccessListener

            val url = s.getValue(String::class.java) ?: ""
            if (url.isNotEmpty()) {
                Glide.with(this)
                    .load(url)
                    .circleCrop()
                    .into(ivLogo)
            }
        }
    }

    /**
     * Combines the stored date and time with the same dd/MM/yyyy HH:mm pattern used when saving.
     * Any parse failure gives 0.
     */
    private fun converterParaMillis(d: String, h: String): Long {
        try {
            val formato = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            val data = formato.parse("$d $h")
            return data?.time ?: 0L
        } catch (ignored: Exception) {
            return 0L
        }
    }

    /**
     * Clears the strip and rebuilds it from the given payments. Null and empty lists both show the
     * empty message.
     */
    private fun mostrarUltimosPagos(ultimos: List<PagamentoGeral>?) {
        llUltimosPagos?.removeAllViews()
        if (ultimos.isNullOrEmpty()) {
            // The removeAllViews above detached tvSemPagos, so it has to be re-added, and shown, for
            // the empty state.
            tvSemPagos?.visibility = View.VISIBLE
            llUltimosPagos?.addView(tvSemPagos)
        } else {
            tvSemPagos?.visibility = View.GONE

            for (pago in ultimos) {
                val tv = TextView(this)
                // dataCurta is the stored fecha string, shown as is.
                tv.text = "${pago.textoResumo} (${pago.dataCurta})"
                tv.setTextColor(Color.BLACK)
                tv.textSize = 14f
                tv.setBackgroundResource(R.drawable.bg_pill_pago)
                tv.setPadding(40, 30, 40, 30)
                val p = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                p.setMargins(0, 0, 24, 0)
                tv.layoutParams = p
                llUltimosPagos?.addView(tv)
            }
        }
    }

    /**
     * Rebuilds the dots on every reload. The previous page callback is unregistered first so that
     * only the current dot array reacts to page changes. The first dot starts active until
     * onPageSelected fires.
     */
    private fun configurarBolinhasCarrossel(quantidade: Int) {
        llIndicador?.removeAllViews()
        val indicadores = arrayOfNulls<ImageView>(quantidade)
        for (i in 0 until quantidade) {
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins(8, 0, 8, 0)
            indicadores[i] = ImageView(this)
            indicadores[i]?.setImageDrawable(criarBolinha(i == 0))
            indicadores[i]?.layoutParams = lp
            llIndicador?.addView(indicadores[i])
        }
        paginaCallback?.let { viewPager?.unregisterOnPageChangeCallback(it) }
        paginaCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(p: Int) {
                for (i in 0 until quantidade) {
                    indicadores[i]?.setImageDrawable(criarBolinha(i == p))
                }
            }
        }
        viewPager?.registerOnPageChangeCallback(paginaCallback!!)
    }

    /**
     * A 20×20 oval that is green when active and light grey otherwise. Each call returns a new
     * drawable.
     */
    fun criarBolinha(isAtivo: Boolean): GradientDrawable {
        val d = GradientDrawable()
        d.shape = GradientDrawable.OVAL
        d.setSize(20, 20)
        d.setColor(if (isAtivo) Color.parseColor("#2E7D32") else Color.parseColor("#E0E0E0"))
        return d
    }

    /**
     * Keeps listening to AppControl, so the update dialog can appear again whenever that node
     * changes. A missing versaoNova and a failed versionCode lookup both default to 1, so neither
     * alone triggers the dialog.
     */
    private fun verificarVersaoApp() {
        versaoListener = FirebaseDatabase.getInstance().getReference("AppControl").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                val vN = s.child("versaoNova").value?.toString()?.toIntOrNull() ?: 1
                val uD = s.child("urlDownload").value?.toString() ?: ""
                var vA = 1
                try { vA = packageManager.getPackageInfo(packageName, 0).versionCode } catch (ignored: Exception) {}
                if (vN > vA && uD.isNotEmpty()) mostrarAvisoAtualizacao(uD)
            }
            override fun onCancelled(e: DatabaseError) {}
        })
    }

    private fun mostrarAvisoAtualizacao(u: String) {
        if (isFinishing || isDestroyed) return
        // The dialog cannot be dismissed with back. OK opens the download URL through ACTION_VIEW.
        AlertDialog.Builder(this).setTitle("Nova Versão!").setMessage("Atualiza a aplicação.").setCancelable(false).setPositiveButton("OK") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }.show()
    }

    /**
     * Listens to the whole user node, so any change under it, payments included, re-checks access.
     * Access holds if either the suscripcion block is "activo" or the legacy tipoConta is "TRIAL",
     * each unexpired. An expiry of 0 (empty or unparsable) counts as none, so "activo" with no
     * fechaExpiracion stays active.
     */
    private fun verificarAcesso() {
        dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFinishing || isDestroyed) return

                val agora = System.currentTimeMillis()
                val estado = snapshot.child("suscripcion").child("estado").value?.toString() ?: "inactivo"
                val fechaExpRaw = snapshot.child("suscripcion").child("fechaExpiracion").value?.toString() ?: ""
                val dataExpAntigaRaw = snapshot.child("dataExpiracao").value?.toString() ?: ""

                // Accepts either a dd/MM/yyyy string or a millisecond number. Anything else gives
                // 0.
                fun processarData(raw: String): Long {
                    if (raw.isEmpty()) return 0L
                    return if (raw.contains("/")) {
                        try { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(raw)?.time ?: 0L } catch (ignored: Exception) { 0L }
                    } else { raw.toLongOrNull() ?: 0L }
                }

                val expiraNovo = processarData(fechaExpRaw)
                val expiraAntigo = processarData(dataExpAntigaRaw)
                val tipoConta = snapshot.child("tipoConta").value?.toString() ?: ""

                val isAtivoNovo = (estado == "activo") && (expiraNovo == 0L || agora < expiraNovo)
                val isAtivoAntigo = (tipoConta == "TRIAL") && (expiraAntigo == 0L || agora < expiraAntigo)

                if (!isAtivoNovo && !isAtivoAntigo) {
                    val i = Intent(this@MainActivity, SuscripcionActivity::class.java)
                    i.putExtra("trialAcabou", true)
                    startActivity(i)
                    finish()
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Both loads run on every return to this screen, so payments and a photo changed elsewhere
     * show up here.
     */
    override fun onResume() {
        super.onResume()
        carregarFotoNoTopo()
        // Payments made on other screens show when returning here.
        carregarDadosDoCerebro()
    }

    /**
     * Removes the two stored listeners from the same references they were added to.
     */
    override fun onDestroy() {
        super.onDestroy()
        idiomaListener?.let { dbRef.child("idioma").removeEventListener(it) }
        versaoListener?.let { FirebaseDatabase.getInstance().getReference("AppControl").removeEventListener(it) }
    }

    /**
     * One line of the latest-payments strip. timestamp is used only for sorting.
     */
    data class PagamentoGeral(
        val textoResumo: String,
        val dataCurta: String,
        val timestamp: Long
    )

    /**
     * One carousel page. isTotal marks the monthly summary card.
     */
    data class CarrosselItem(
        val titulo: String,
        val subtitulo: String,
        val valorTexto: String,
        val status: String,
        val isPago: Boolean,
        val isTotal: Boolean = false
    )

    /**
     * Inner class so that onBindViewHolder can use the activity's context. atualizarLista swaps
     * the list reference and rebinds every page.
     */
    inner class CarrosselAdapter(private var itens: List<CarrosselItem>) : RecyclerView.Adapter<CarrosselAdapter.ViewHolder>() {
        fun atualizarLista(l: List<CarrosselItem>) {
            this.itens = l
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int): ViewHolder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_carrossel_resumo, p, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(h: ViewHolder, p: Int) {
            val i = itens[p]
            h.tvT.text = i.titulo
            h.tvS.text = i.subtitulo
            h.tvV.text = i.valorTexto
            h.tvSt.text = i.status
            // The amount is green for paid or total cards and grey otherwise. Every item built in
            // carregarDadosDoCerebro has isPago set, so those always show green.
            h.tvV.setTextColor(if (i.isTotal || i.isPago) Color.parseColor("#2E7D32") else Color.GRAY)
        }

        override fun getItemCount() = itens.size

        /**
         * The four views are looked up once per holder and reused on each bind.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvT: TextView = v.findViewById(R.id.tvCarrosselTitulo)
            val tvS: TextView = v.findViewById(R.id.tvCarrosselSubtitulo)
            val tvV: TextView = v.findViewById(R.id.tvCarrosselValor)
            val tvSt: TextView = v.findViewById(R.id.tvCarrosselVencimento)
        }
    }
}

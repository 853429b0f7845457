/*
 * Shows the signed-in user's payment history from six expense categories in one list and lets any
 * payment be cancelled with a refund. onCreate sets up navigation and the avatar, then attaches
 * one live listener to the user's database node. Every change there rebuilds the whole list: each
 * category's Historial entries become PagamentoUnificado records, which are sorted newest first
 * and grouped under month headings. A card's cancel button opens a confirmation dialog and then
 * makes one multi-path write that credits the wallet and deletes the entry, and the live listener
 * shows the result. Texts, currency and month names all follow isPortuguese().
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class HistorialGeneralActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Points at Usuarios/<uid>. It is assigned only when a user is signed in, so every method that
     * reads it runs only after that check in onCreate.
     */
    private lateinit var dbRef: DatabaseReference

    private lateinit var llHistorialTotal: LinearLayout
    private lateinit var tvSemHistorial: TextView

    /**
     * Divisor used only by formatarMoeda in Portuguese mode, so a stored value of 20000 is shown
     * as 100.0 in reais.
     */
    private val TAXA_CAMBIO = 200.0
    /** Removed in onDestroy. */
    private var historialListener: ValueEventListener? = null

    /**
     * One history entry flattened from any category. categoria and id together locate its database
     * record for deletion, texto is the display label, and timestamp comes from
     * converterParaMillis for sorting.
     */
    data class PagamentoUnificado(
        val categoria: String,
        val id: String,
        val valor: Long,
        val data: String,
        val texto: String,
        val fotoUrl: String,
        val timestamp: Long // Guarda o tempo exato para ordenar
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historial_general)

        auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        /**
         * With no signed-in user nothing is set up and the screen stays empty. historialListener
         * then stays null, so onDestroy never touches the uninitialised dbRef.
         */
        if (user != null) {
            dbRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(user.uid)

            iniciarInterface()
            carregarFotoTopo()
            carregarTudoDaNuvemUnificado()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the live listener so that database updates stop reaching the views of a
        // destroyed activity.
        historialListener?.let { dbRef.removeEventListener(it) }
    }

    private fun iniciarInterface() {
        llHistorialTotal = findViewById(R.id.llHistorialTotal)
        tvSemHistorial = findViewById(R.id.tvSemHistorial)

        findViewById<LinearLayout>(R.id.navInicio)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // Clear-top returns to an existing MainActivity in the back stack instead of stacking
            // a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.navPerfil)?.setOnClickListener {
            startActivity(Intent(this, PerfilActivity::class.java))
        }

        findViewById<ImageView>(R.id.ivLogoApp)?.setOnClickListener {
            startActivity(Intent(this, PerfilActivity::class.java))
        }
    }

    private fun carregarFotoTopo() {
        val ivLogo = findViewById<ImageView>(R.id.ivLogoApp) ?: return
        val user = auth.currentUser ?: return
        val uid = user.uid

        val sharedPrefs = getSharedPreferences("PerfilPrefs", MODE_PRIVATE)
        val localPath = sharedPrefs.getString("fotoPerfil_path_$uid", null)

        // A cached file stored under the user's uid is preferred. If the saved path's file is
        // gone, the code falls back to a one-shot read of fotoUrl.
        if (localPath != null && File(localPath).exists()) {
            if (isFinishing || isDestroyed) return
            Glide.with(this).load(File(localPath)).circleCrop().into(ivLogo)
        } else {
            dbRef.child("fotoUrl").get().addOnSuccessListener {
                // The read finishes asynchronously, so the activity may have closed in the
                // meantime, and Glide rejects loads for a destroyed activity.
                if (isFinishing || isDestroyed) return@addOnSuccessListener
                val url = it.value?.toString() ?: ""
                if (url.isNotEmpty()) {
                    Glide.with(this).load(url).circleCrop().into(ivLogo)
                }
            }
        }
    }

    private fun carregarTudoDaNuvemUnificado() {
        // Listens on the whole user node, not just the histories. Any change there, including the
        // wallet balance written by a refund, reruns this full rebuild.
        historialListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFinishing || isDestroyed) return

                // Clearing first is required because every callback rebuilds from scratch. Without
                // it, each update would append a duplicate list.
                llHistorialTotal.removeAllViews()
                val listaUnificada = mutableListOf<PagamentoUnificado>()

                // Todas as 6 categorias de despesa
                val categoriasMapeadas = listOf("Arriendo", "GastoComun", "Luz", "Agua", "Internet", "Otros")

                for (cat in categoriasMapeadas) {
                    // Each category is read from <categoria>/Historial under the user node, and
                    // categories with no history are skipped.
                    val historialRef = snapshot.child(cat).child("Historial")
                    if (historialRef.exists()) {
                        for (pago in historialRef.children) {
                            // The child key becomes the id later used to delete this exact entry.
                            // A valor that is not a whole number becomes 0.
                            val id = pago.key ?: ""
                            val valor = pago.child("valor").value?.toString()?.toLongOrNull() ?: 0L
                            val data = pago.child("fecha").value?.toString() ?: ""
                            // If no time is stored, the entry sorts as midnight of its date.
                            val hora = pago.child("hora").value?.toString() ?: "00:00" // Puxa a hora!
                            val texto = pago.child("texto").value?.toString() ?: ""
                            val foto = pago.child("comprobanteUrl").value?.toString() ?: ""

                            val timestampExato = converterParaMillis(data, hora)
                            // Otros entries keep the user's own text, while the fixed categories
                            // get a translated label.
                            val textoTraduzido = if (cat == "Otros") texto else traduzirCategoria(cat)

                            listaUnificada.add(PagamentoUnificado(cat, id, valor, data, textoTraduzido, foto, timestampExato))
                        }
                    }
                }

                // The views were already cleared, so with no entries only the empty-state text
                // remains.
                if (listaUnificada.isEmpty()) {
                    tvSemHistorial.visibility = View.VISIBLE
                    return
                } else {
                    tvSemHistorial.visibility = View.GONE
                }

                // Ordena os pagamentos do mais recente para o mais antigo (mesmo no mesmo dia)
                listaUnificada.sortByDescending { it.timestamp }

                // Agrupa pelo Mês (Ex: "05/2026")
                val agrupadoPorMes = listaUnificada.groupBy {
                    // Dates are expected as dd/MM/yyyy, so dropping the first three characters
                    // leaves the month key: "15/05/2026" becomes "05/2026". Shorter strings all
                    // share one "Desconhecido" group. The list is already sorted and groupBy keeps
                    // keys in first-seen order, so month headings come out newest first.
                    if (it.data.length >= 10) it.data.substring(3) else "Desconhecido"
                }

                for ((mesAno, pagosDoMes) in agrupadoPorMes) {
                    adicionarTituloMes(mesAno)
                    for (pago in pagosDoMes) {
                        adicionarCardNaLista(pago)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // A read failure shows only as a short toast, and the list keeps whatever it last
                // displayed.
                Toast.makeText(this@HistorialGeneralActivity, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun adicionarTituloMes(mesAno: String) {
        val tvTitulo = TextView(this)
        tvTitulo.text = formatarNomeMes(mesAno)
        tvTitulo.textSize = 16f
        tvTitulo.setTextColor(Color.parseColor("#2E7D32")) // Verde escuro do app
        tvTitulo.setTypeface(null, Typeface.BOLD)
        tvTitulo.setPadding(10, 40, 0, 10)
        llHistorialTotal.addView(tvTitulo)
    }

    private fun adicionarCardNaLista(pago: PagamentoUnificado) {
        val cardView = CardView(this)
        val cardParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cardParams.setMargins(0, 0, 0, 30)
        cardView.layoutParams = cardParams
        cardView.radius = 30f
        cardView.setCardBackgroundColor(Color.WHITE)
        cardView.cardElevation = 6f

        val cardInternaLayout = LinearLayout(this)
        cardInternaLayout.orientation = LinearLayout.VERTICAL
        cardInternaLayout.setPadding(40, 40, 40, 40)

        // Otros and any unrecognised category share the cart icon.
        val iconeEmoji = when (pago.categoria) {
            "Arriendo" -> "🏠"
            "Luz" -> "💡"
            "Agua" -> "💧"
            "Internet" -> "🌐"
            "GastoComun" -> "🏢"
            else -> "🛒"
        }

        val tvTituloCard = TextView(this)
        tvTituloCard.text = "$iconeEmoji ${pago.texto}"
        tvTituloCard.textSize = 16f
        tvTituloCard.setTextColor(Color.parseColor("#333333"))
        tvTituloCard.setTypeface(null, Typeface.BOLD)
        cardInternaLayout.addView(tvTituloCard)

        val tvDetalhesCard = TextView(this)
        // Shows the formatted amount next to the stored date string as it is.
        tvDetalhesCard.text = "${formatarMoeda(pago.valor)} • ${pago.data}"
        tvDetalhesCard.textSize = 15f
        tvDetalhesCard.setTextColor(Color.parseColor("#666666"))
        tvDetalhesCard.setPadding(0, 5, 0, 10)
        cardInternaLayout.addView(tvDetalhesCard)

        if (pago.fotoUrl.isNotEmpty()) {
            val ivCardComprobante = ImageView(this)
            // A fixed height of 450 pixels with center crop gives every receipt image the same
            // size whatever its aspect ratio.
            val imgParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 450)
            imgParams.setMargins(0, 10, 0, 10)
            ivCardComprobante.layoutParams = imgParams
            ivCardComprobante.scaleType = ImageView.ScaleType.CENTER_CROP

            if (!isFinishing && !isDestroyed) {
                Glide.with(this).load(pago.fotoUrl).into(ivCardComprobante)
            }

            cardInternaLayout.addView(ivCardComprobante)
        }

        // Botão de Cancelar e Reembolsar
        val btnCancelar = Button(this)
        btnCancelar.text = if (isPortuguese()) "❌ Cancelar e Reembolsar" else "❌ Cancelar y Reembolsar"
        btnCancelar.setBackgroundColor(Color.parseColor("#FFEBEE"))
        btnCancelar.setTextColor(Color.RED)
        val btnParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        btnParams.setMargins(0, 20, 0, 0)
        btnCancelar.layoutParams = btnParams
        // Captures this card's record, so the button always refunds that entry's own categoria and
        // id pair.
        btnCancelar.setOnClickListener { confirmarCancelamento(pago) }
        cardInternaLayout.addView(btnCancelar)

        cardView.addView(cardInternaLayout)
        llHistorialTotal.addView(cardView)
    }

    private fun confirmarCancelamento(pago: PagamentoUnificado) {
        val titulo = if (isPortuguese()) "Cancelar Pagamento?" else "¿Cancelar Pago?"
        val mensagem = if (isPortuguese()) {
            "Apagar o registo de ${pago.texto} e devolver ${formatarMoeda(pago.valor)} à Billetera?"
        } else {
            "¿Borrar el registro de ${pago.texto} y devolver ${formatarMoeda(pago.valor)} a tu Billetera?"
        }

        // Only the positive button starts the refund. Dismissing the dialog changes nothing.
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(mensagem)
            .setPositiveButton(if (isPortuguese()) "Sim, Reembolsar" else "Sí, Reembolsar") { _, _ ->
                executarReembolso(pago)
            }
            .setNegativeButton("Não", null)
            .show()
    }

    private fun executarReembolso(pago: PagamentoUnificado) {
        // Reads the uid again instead of relying on dbRef, so signing out before confirming makes
        // this a no-op.
        val uid = auth.currentUser?.uid ?: return
        val userRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(uid)

        // Devolve o valor ao saldo e apaga o registo pela categoria e id guardados no PagamentoUnificado
        // numa só escrita: se falhar, nada muda, e o valor soma-se ao saldo guardado nesse momento
        userRef.updateChildren(mapOf("billetera/saldo" to ServerValue.increment(pago.valor), "${pago.categoria}/Historial/${pago.id}" to null)).addOnSuccessListener {
            // Runs only after the database write has succeeded, so a failed write never removes
            // the receipt image. getReferenceFromUrl throws for a URL that is not a Storage URL;
            // that exception is swallowed, and the result of the delete is not awaited.
            if (pago.fotoUrl.isNotEmpty()) {
                try { FirebaseStorage.getInstance().getReferenceFromUrl(pago.fotoUrl).delete() } catch (e: Exception) {}
            }
            Toast.makeText(this, if(isPortuguese()) "Reembolsado!" else "¡Reembolsado!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps a fixed category key to its display label. Only three labels differ between the
     * languages, and unknown keys come back unchanged.
     */
    private fun traduzirCategoria(cat: String): String {
        return when (cat) {
            "Arriendo" -> if (isPortuguese()) "Aluguel" else "Arriendo"
            "Luz" -> "Luz"
            "Agua" -> if (isPortuguese()) "Água" else "Agua"
            "Internet" -> "Internet"
            "GastoComun" -> if (isPortuguese()) "Condomínio" else "Gasto Común"
            else -> cat
        }
    }

    /**
     * Joins the two fields as "dd/MM/yyyy HH:mm", so "15/05/2026" and "14:30" give the epoch
     * millis of that local time. Any parse failure yields 0, which sorts the payment last.
     */
    private fun converterParaMillis(data: String, hora: String): Long {
        return try {
            // Tenta converter a string da data e hora para milissegundos absolutos
            val formato = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            formato.parse("$data $hora")?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Turns a "MM/yyyy" key into an uppercased month name: "05/2026" becomes "MAIO 2026" in
     * Portuguese or "MAYO 2026" in Spanish. A key that does not parse, such as "Desconhecido", is
     * shown as it is.
     */
    private fun formatarNomeMes(mesAno: String): String {
        return try {
            val input = SimpleDateFormat("MM/yyyy", Locale.getDefault())
            val date = input.parse(mesAno)
            val locale = if (isPortuguese()) Locale("pt", "BR") else Locale("es", "CL")
            val output = SimpleDateFormat("MMMM yyyy", locale)
            output.format(date).uppercase()
        } catch (e: Exception) { mesAno }
    }

    /**
     * In Spanish, 20000 is shown as "$ 20.000 CLP" with Chilean digit grouping.
     */
    private fun formatarMoeda(valorCLP: Long): String {
        // Em português converte para reais pela taxa fixa; senão mostra em pesos chilenos
        return if (isPortuguese()) {
            val valorEmReais = valorCLP / TAXA_CAMBIO
            NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(valorEmReais)
        } else {
            "$ " + NumberFormat.getNumberInstance(Locale("es", "CL")).format(valorCLP) + " CLP"
        }
    }

    private fun isPortuguese(): Boolean {
        return try {
            // Any default language code that contains "pt" counts as Portuguese. Every other
            // language gets the Spanish texts and formats.
            Locale.getDefault().language.lowercase().contains("pt")
        } catch (e: Exception) {
            false
        }
    }
}

/*
 * Shows and manages one spending category's payment history for the signed-in user, stored in
 * Firebase Realtime Database under Usuarios/<uid>/<category>/Historial, and keeps it in step with
 * the wallet balance at billetera/saldo. onCreate attaches a listener on the user's idioma value,
 * and each change picks Portuguese or Spanish, retitles the screen and calls
 * carregarRelatoriosOrganizados, which rebuilds the whole list from one read. Adding, editing and
 * deleting a payment each write the record and, where the amount moves, the balance, then reload
 * the list. A receipt photo is picked from the gallery and uploaded to Firebase Storage, and its
 * download URL is written back to the record; pagoSelecionadoId carries the chosen record across
 * that round trip.
 */
package com.ixvovo.pontoserviciohogar

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CategoriaDetalheActivity : AppCompatActivity() {

    private lateinit var llHistorial: LinearLayout
    private lateinit var tvTituloPagina: TextView
    private lateinit var ivIconePrincipal: ImageView
    private lateinit var categoriaChave: String
    private lateinit var auth: FirebaseAuth
    private lateinit var dbRef: DatabaseReference
    private lateinit var storage: FirebaseStorage
    /**
     * Request code passed to startActivityForResult when opening the gallery; onActivityResult
     * itself checks only the result code.
     */
    private val PICK_IMAGE_REQUEST = 99
    /**
     * Key of the record whose Foto button was pressed last. onActivityResult uses it for both the
     * Storage file name and the record that gets comprobanteUrl.
     */
    private var pagoSelecionadoId: String? = null
    /**
     * Null until the first idioma read arrives, so isPortuguese falls back to the device locale
     * until then; afterwards the stored choice wins.
     */
    private var idiomaEscolhidoBD: Boolean? = null
    /** Removed in onDestroy. */
    private var idiomaListener: ValueEventListener? = null

    /**
     * One Historial record as read in carregarRelatoriosOrganizados: id is the push key, valor
     * comes from "valor", data from "fecha" and fotoUrl from "comprobanteUrl". Missing fields
     * become 0 or an empty string.
     */
    data class PagamentoGenerico(val id: String, val valor: Long, val data: String, val fotoUrl: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categoria_detalhe)

        /**
         * Without the extra, the key "Otros" is used, which traduzirNome returns unchanged and
         * obterIcone maps to the logo.
         */
        categoriaChave = intent.getStringExtra("CATEGORIA_CHAVE") ?: "Otros"
        // Kept across a recreation while the gallery is open.
        pagoSelecionadoId = savedInstanceState?.getString("pagoSelecionadoId")
        auth = FirebaseAuth.getInstance()
        storage = FirebaseStorage.getInstance()

        /**
         * With no signed-in user nothing is bound or loaded. idiomaListener then stays null, so
         * onDestroy never reaches the uninitialised dbRef.
         */
        val user = auth.currentUser ?: return
        dbRef = FirebaseDatabase.getInstance().getReference("Usuarios").child(user.uid)

        /**
         * This listener stays attached until onDestroy. Each change to "idioma" translates the
         * screen again and rebuilds the list. Any stored value containing "pt" or "port" selects
         * Portuguese.
         */
        idiomaListener = dbRef.child("idioma").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFinishing || isDestroyed) return
                val v = snapshot.getValue(String::class.java)?.lowercase() ?: ""
                // Any value that is not a String, or is absent, becomes an empty string here,
                // which selects Spanish rather than the device locale.
                idiomaEscolhidoBD = v.contains("pt") || v.contains("port")
                traduzirInterface()
                carregarRelatoriosOrganizados()
            }
            override fun onCancelled(error: DatabaseError) {}
        })
        /**
         * The Firebase callback runs after onCreate returns, so the views bound here are ready
         * before traduzirInterface and the list builder touch them.
         */
        iniciarInterface()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written back in onCreate so the gallery result still knows its record if the activity
        // was recreated meanwhile.
        outState.putString("pagoSelecionadoId", pagoSelecionadoId)
    }

    override fun onDestroy() {
        super.onDestroy()
        idiomaListener?.let { dbRef.child("idioma").removeEventListener(it) }
    }

    fun isPortuguese(): Boolean {
        idiomaEscolhidoBD?.let { return it }
        // Used only until idiomaEscolhidoBD is set: a device language such as "pt" picks
        // Portuguese, anything else Spanish.
        return try { Locale.getDefault().language.lowercase().contains("pt") } catch (e: Exception) { false }
    }

    private fun iniciarInterface() {
        llHistorial = findViewById(R.id.llHistorialUniversal)
        tvTituloPagina = findViewById(R.id.tvTituloCategoria)
        ivIconePrincipal = findViewById(R.id.ivIconeCategoria)
        findViewById<ImageView>(R.id.btnBackUniversal).setOnClickListener { finish() }
        // CLEAR_TOP brings back an existing MainActivity instance in the task instead of stacking
        // a new one on top.
        findViewById<LinearLayout>(R.id.navInicio)?.setOnClickListener { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) }
        findViewById<LinearLayout>(R.id.navHistorial)?.setOnClickListener { startActivity(Intent(this, HistorialGeneralActivity::class.java)) }
        findViewById<LinearLayout>(R.id.navPerfil)?.setOnClickListener { startActivity(Intent(this, PerfilActivity::class.java)) }
        ivIconePrincipal.setImageResource(obterIcone(categoriaChave))
    }

    /**
     * Reformats the field on every edit by keeping only its digits. In Portuguese the digits count
     * cents: typing 1500 gives 1500/100 formatted as pt-BR currency with the "R$" sign stripped,
     * so "15,00". In Spanish they are whole units grouped the es-CL way, so 3000 shows as "3.000".
     * Callers strip non-digits again, so both forms are stored as the digit string, 1500 and 3000.
     */
    private fun aplicarMascaraDinheiro(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            private var current = ""
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // current holds the last text this watcher wrote, so the setText below doesn't
                // start a second reformat of its own output.
                if (s.toString() != current) {
                    // Removed while setText runs so the change it makes doesn't call this watcher
                    // recursively; it is added again below even when the field is empty.
                    editText.removeTextChangedListener(this)
                    val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
                    if (cleanString.isNotEmpty()) {
                        val parsed = cleanString.toDouble()
                        val formatted = if (isPortuguese()) {
                            val nf = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
                            nf.format(parsed / 100).replace("R$", "").trim()
                        } else {
                            val nf = NumberFormat.getInstance(Locale("es", "CL"))
                            nf.format(parsed)
                        }
                        current = formatted
                        editText.setText(formatted)
                        editText.setSelection(formatted.length)
                    }
                    editText.addTextChangedListener(this)
                }
            }
        })
    }

    private fun abrirDialogoNovoPagamento() {
        val isPT = isPortuguese()
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(60, 40, 60, 40) }
        // The mask keeps the hint's format: "15,00" in Portuguese and "3.000" in Spanish become
        // 1500 and 3000 once digits are stripped.
        val etValor = EditText(this).apply { hint = if (isPT) "Valor (Ex: 15,00)" else "Valor (Ej: 3.000)"; inputType = InputType.TYPE_CLASS_NUMBER; aplicarMascaraDinheiro(this) }
        // Prefilled with today's date in dd/MM/yyyy, the form converterData parses and the month
        // grouping slices.
        val etData = EditText(this).apply { setText(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())) }
        container.addView(etValor); container.addView(etData)

        AlertDialog.Builder(this).setTitle(if (isPT) "Novo Pagamento" else "Nuevo Pago").setView(container)
            .setPositiveButton("Pagar") { _, _ ->
                val cleanString = etValor.text.toString().replace("[^\\d]".toRegex(), "")
                val inputValor = cleanString.toLongOrNull() ?: 0L
                // Zero or empty input closes the dialog without any write or message.
                if (inputValor > 0) {
                    // The balance is read once before spending. For example, with saldo 5000 a
                    // payment of 3000 passes the check and the server-side increment leaves 2000,
                    // while a payment of 6000 is refused with a toast.
                    dbRef.child("billetera").child("saldo").get().addOnSuccessListener { s ->
                        val saldoAtual = s.value?.toString()?.toLongOrNull() ?: 0L
                        if (saldoAtual >= inputValor) {
                            dbRef.child("billetera").child("saldo").setValue(ServerValue.increment(-inputValor))
                            val hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                            val txtPago = if (isPT) "Pagamento Manual" else "Pago Manual"
                            // The record is written under a new push key; the list reloads only
                            // after this write succeeds, not after the balance write.
                            dbRef.child(categoriaChave).child("Historial").push().setValue(mapOf("fecha" to etData.text.toString(), "hora" to hora, "texto" to txtPago, "valor" to inputValor)).addOnSuccessListener {
                                Toast.makeText(this, if (isPT) "Pagamento feito!" else "¡Pago realizado!", Toast.LENGTH_SHORT).show()
                                carregarRelatoriosOrganizados()
                            }
                        } else { Toast.makeText(this, if (isPT) "Saldo insuficiente!" else "¡Saldo insuficiente!", Toast.LENGTH_LONG).show() }
                    }
                }
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun abrirDialogoEdicao(p: PagamentoGenerico) {
        val isPT = isPortuguese()
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(60, 40, 60, 40) }
        // The stored amount is shown as plain digits at first, because the mask is attached after
        // setText and formats only once the user types.
        val etV = EditText(this).apply { setText(p.valor.toString()); inputType = InputType.TYPE_CLASS_NUMBER; aplicarMascaraDinheiro(this) }
        val etD = EditText(this).apply { setText(p.data) }
        container.addView(etV); container.addView(etD)

        AlertDialog.Builder(this).setTitle("Editar").setView(container)
            .setPositiveButton(if (isPT) "Salvar" else "Guardar") { _, _ ->
                val cleanString = etV.text.toString().replace("[^\\d]".toRegex(), "")
                val inputValor = cleanString.toLongOrNull() ?: 0L
                // The balance is touched only when the amount changed. The record is saved with it,
                // which also saves a date edit, unless the balance can't cover a raise: that is
                // refused, as a new payment is.
                dbRef.child("billetera").child("saldo").get().addOnSuccessListener { s ->
                    val saldoAtual = s.value?.toString()?.toLongOrNull() ?: 0L
                    // diff is old minus new. Raising 5000 to 8000 gives -3000, which takes 3000
                    // from the balance; lowering it to 3000 gives 2000, which is refunded.
                    val diff = p.valor - inputValor
                    // Only a raise can be refused: with saldo 2000 the raise above gives 2000 -
                    // 3000 < 0, so nothing is written, including any date change.
                    if (diff < 0 && saldoAtual + diff < 0) { Toast.makeText(this, if (isPT) "Saldo insuficiente!" else "¡Saldo insuficiente!", Toast.LENGTH_LONG).show(); return@addOnSuccessListener }
                    if (diff != 0L) dbRef.child("billetera").child("saldo").setValue(ServerValue.increment(diff))
                    // updateChildren changes only valor and fecha, so a comprobanteUrl already on
                    // the record stays.
                    dbRef.child(categoriaChave).child("Historial").child(p.id).updateChildren(mapOf("valor" to inputValor, "fecha" to etD.text.toString()))
                    carregarRelatoriosOrganizados()
                }
            }.show()
    }

    private fun traduzirInterface() {
        val isPT = isPortuguese()
        try {
            // The nav labels below assume each nav LinearLayout holds its label as its second
            // child; the safe casts leave the text untouched otherwise, and the catch swallows any
            // other failure.
            tvTituloPagina.text = traduzirNome(categoriaChave)
            (findViewById<LinearLayout>(R.id.navInicio)?.getChildAt(1) as? TextView)?.text = if (isPT) "Início" else "Inicio"
            (findViewById<LinearLayout>(R.id.navHistorial)?.getChildAt(1) as? TextView)?.text = if (isPT) "Histórico" else "Historial"
            (findViewById<LinearLayout>(R.id.navPerfil)?.getChildAt(1) as? TextView)?.text = "Perfil"
        } catch (e: Exception) {}
    }

    /**
     * Called on every rebuild right after removeAllViews, so the add button is always the first
     * child of the list.
     */
    private fun adicionarBotaoManualNoTopo() {
        val isPT = isPortuguese()
        val btnNovoPagamento = Button(this).apply {
            text = if (isPT) "➕ Adicionar Pagamento Manual" else "➕ Añadir Pago Manual"; setBackgroundColor(Color.parseColor("#2E7D32")); setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 40) }
        }
        btnNovoPagamento.setOnClickListener { abrirDialogoNovoPagamento() }
        llHistorial.addView(btnNovoPagamento)
    }

    /**
     * Maps a category key to the name shown in the title. Keys not listed, such as "Luz", "Agua"
     * or the default "Otros", are shown as stored.
     */
    private fun traduzirNome(c: String): String {
        val isPT = isPortuguese()
        return when (c) {
            "Juegos" -> if (isPT) "Jogos" else "Juegos"; "Mascota" -> if (isPT) "Mascote" else "Mascota"; "Contrucion" -> if (isPT) "Construção" else "Construcción"; "Peluqueria" -> if (isPT) "Cabeleireiro" else "Peluquería"; "Telefonia" -> if (isPT) "Telefonia" else "Telefonía"; "Arriendo" -> if (isPT) "Aluguel" else "Arriendo"; "Trasporte" -> "Transporte"; "SuperMercado" -> "Supermercado"; "Auto" -> if (isPT) "Carro" else "Auto"; "Cine" -> if (isPT) "Cinema" else "Cine"; "Hotel" -> "Hotel"; "Salud" -> if (isPT) "Saúde" else "Salud"; "Internet" -> if (isPT) "Internet e Tel" else "Internet y Tel"; "GastoComun" -> if (isPT) "Condomínio" else "Gasto Común"; "Vestuario" -> if (isPT) "Vestuário" else "Vestuario"; "Ginasio" -> if (isPT) "Ginásio" else "Gimnasio"; "Educacion" -> if (isPT) "Educação" else "Educación"; "Jardineria" -> if (isPT) "Jardinagem" else "Jardinería"; "Almozo" -> if (isPT) "Almoço" else "Almuerzo"; else -> c
        }
    }

    /**
     * In Portuguese the stored number is cents: 1500 becomes R$ 15,00 in pt-BR format. In Spanish
     * it is whole units: 3000 becomes "$ 3.000 CLP".
     */
    private fun formatarMoeda(valor: Long) = if (isPortuguese()) NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(valor / 100.0) else { val f = NumberFormat.getInstance(Locale("es", "CL")); "$ ${f.format(valor)} CLP" }

    /**
     * Rebuilds the whole list from one read each time it runs, so each write path calls it again
     * to show its change.
     */
    private fun carregarRelatoriosOrganizados() {
        dbRef.child(categoriaChave).child("Historial").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                llHistorial.removeAllViews(); adicionarBotaoManualNoTopo()
                // The push key is always present on a child snapshot; a valor that isn't a whole
                // number reads as 0.
                val lista = snapshot.children.map { PagamentoGenerico(it.key!!, it.child("valor").value?.toString()?.toLongOrNull() ?: 0L, it.child("fecha").value?.toString() ?: "", it.child("comprobanteUrl").value?.toString() ?: "") }
                // Records are ordered newest first by parsed date, so unparseable dates (0) come
                // last. Then they are grouped on the text after "dd/", so a dd/MM/yyyy date gives
                // the header "MM/yyyy" and anything shorter than 10 characters goes under "Extra".
                // groupBy keeps first-seen order, so months also run newest first.
                lista.sortedByDescending { converterData(it.data) }.groupBy { if (it.data.length >= 10) it.data.substring(3) else "Extra" }.forEach { (mes, itens) ->
                    adicionarTituloMes(mes)
                    itens.forEach { adicionarCard(it) }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Builds one card: amount and date, the receipt image when fotoUrl is set, and a row of edit,
     * photo and delete buttons, appended to the end of the list.
     */
    private fun adicionarCard(p: PagamentoGenerico) {
        val isPT = isPortuguese(); val card = CardView(this).apply { radius = 30f; setCardBackgroundColor(Color.WHITE); cardElevation = 8f; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 30) } }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        layout.addView(TextView(this).apply { text = "${formatarMoeda(p.valor)} • ${p.data}"; textSize = 18f; setTextColor(Color.BLACK); setTypeface(null, Typeface.BOLD) })
        if (p.fotoUrl.isNotEmpty()) layout.addView(ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500).apply { setMargins(0, 20, 0, 20) }; scaleType = ImageView.ScaleType.CENTER_CROP; Glide.with(this@CategoriaDetalheActivity).load(p.fotoUrl).into(this) })

        val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 20, 0, 0) } }
        val btnEdit = Button(this).apply { text = "✏️ Editar"; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setOnClickListener { abrirDialogoEdicao(p) } }
        // The record key is saved before the picker opens because the result arrives in
        // onActivityResult with no link back to this card.
        val btnFoto = Button(this).apply { text = "📸 Foto"; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setOnClickListener { pagoSelecionadoId = p.id; abrirGaleria() } }
        val btnDel = Button(this).apply { text = "❌"; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); setOnClickListener { confirmarCancelamento(p) } }

        btnRow.addView(btnEdit); btnRow.addView(btnFoto); btnRow.addView(btnDel); layout.addView(btnRow); card.addView(layout); llHistorial.addView(card)
    }

    /**
     * Offers two kinds of delete: the positive button refunds valor to the wallet and removes the
     * record, while the negative one removes only the record and leaves the balance as it is.
     */
    private fun confirmarCancelamento(p: PagamentoGenerico) {
        val isPT = isPortuguese()
        AlertDialog.Builder(this).setTitle(if (isPT) "Excluir Pagamento" else "Eliminar Pago")
            .setMessage(if (isPT) "Deseja excluir e reembolsar ${formatarMoeda(p.valor)} à sua carteira, ou apenas excluir o registo?" else "¿Deseas eliminar y reembolsar ${formatarMoeda(p.valor)} a tu billetera, o solo eliminar el registro?")
            .setPositiveButton(if (isPT) "Reembolsar e Excluir" else "Reembolsar y Eliminar") { _, _ ->
                // The refund and the record's removal are one write, so a failed write does neither,
                // and the refund adds to the balance as stored at the write.
                dbRef.updateChildren(mapOf("billetera/saldo" to ServerValue.increment(p.valor), "$categoriaChave/Historial/${p.id}" to null)).addOnSuccessListener { Toast.makeText(this, if (isPT) "Reembolsado e Excluído!" else "¡Reembolsado y Eliminado!", Toast.LENGTH_SHORT).show(); carregarRelatoriosOrganizados() }
            }
            .setNegativeButton(if (isPT) "Só Excluir" else "Solo Eliminar") { _, _ -> dbRef.child(categoriaChave).child("Historial").child(p.id).removeValue(); Toast.makeText(this, if (isPT) "Pagamento Excluído!" else "¡Pago Eliminado!", Toast.LENGTH_SHORT).show(); carregarRelatoriosOrganizados() }
            .setNeutralButton("Cancelar", null).show()
    }

    /**
     * Icon for the category header. The map also covers "Luz" and "Agua", and any other key,
     * including "Otros", gets the logo.
     */
    private fun obterIcone(c: String) = when(c) { "Juegos" -> R.drawable.item_juegos; "Mascota" -> R.drawable.item_mascota; "Contrucion" -> R.drawable.item_contrucion; "Peluqueria" -> R.drawable.item_peluqueria; "Telefonia" -> R.drawable.item_telefonia; "Arriendo" -> R.drawable.img_house_arriendo; "Trasporte" -> R.drawable.item_trasporte; "SuperMercado" -> R.drawable.item_supermercado; "Luz" -> R.drawable.img_lightbulb_luz; "Agua" -> R.drawable.img_faucet_agua; "Auto" -> R.drawable.item_auto; "Cine" -> R.drawable.item_cine; "Hotel" -> R.drawable.item_hotel; "Salud" -> R.drawable.item_salud; "Internet" -> R.drawable.img_internet_tel; "GastoComun" -> R.drawable.img_building_gastos; "Vestuario" -> R.drawable.item_vestuario; "Ginasio" -> R.drawable.item_ginasio; "Educacion" -> R.drawable.item_educacion; "Jardineria" -> R.drawable.item_jardineria; "Almozo" -> R.drawable.item_almozo; else -> R.drawable.ic_logo }
    /**
     * Month header added before each group of cards; "MM/yyyy" stays as is and "Extra" becomes
     * "EXTRA".
     */
    private fun adicionarTituloMes(m: String) { llHistorial.addView(TextView(this).apply { text = m.uppercase(); setPadding(10, 40, 0, 10); setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#2E7D32")) }) }
    /**
     * Returns epoch milliseconds for dd/MM/yyyy text in the device's default time zone, or 0 when
     * parsing fails, which sorts such records last.
     */
    fun converterData(d: String) = try { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(d)?.time ?: 0L } catch (e: Exception) { 0L }
    private fun abrirGaleria() { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, PICK_IMAGE_REQUEST) }
    /**
     * On a successful pick, the image is uploaded to Comprobantes<category>/<record id>.jpg, so a
     * new photo for the same record replaces the old file. Its download URL is then stored as
     * comprobanteUrl, and the list reloads to show it.
     */
    @Deprecated("Deprecated") override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (resultCode == RESULT_OK) data?.data?.let { uri -> val fileRef = storage.reference.child("Comprobantes${categoriaChave}/${pagoSelecionadoId}.jpg"); fileRef.putFile(uri).addOnSuccessListener { fileRef.downloadUrl.addOnSuccessListener { url -> dbRef.child(categoriaChave).child("Historial").child(pagoSelecionadoId!!).child("comprobanteUrl").setValue(url.toString()); carregarRelatoriosOrganizados() } } } }
}

package org.galdemex.mesh.data

import android.content.Context
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store & forward — SUPERVIVENCIA DE LOS PAQUETES (que un mensaje SOBREVIVA al salto).
 *
 * Guarda en disco (chat.json):
 *   - el historial de mensajes (con tope [historyMax]).
 *   - la CUSTODIA — los frames tal como llegaron (raw), para entregarlos cuando se vuelve a ver
 *     al receptor. Tope por cantidad ([carryMax]), por bytes ([carryBytesMax]) y por edad ([carryTtlMs]).
 *   - el indice msgId -> shortHex del receptor (sentTo).
 */
class MessageStore(
    private val ctx: Context?,
    private val historyMax: Int = 800,
    private val carryMax: Int = 300,
    private val carryTtlMs: Long = 5L * 24 * 3600 * 1000,   // 5 dias
    private val carryBytesMax: Int = 512 * 1024,
) {
    private val history = LinkedHashMap<Long, ChatMessage>()            // orden de insercion
    private val carry = LinkedHashMap<Long, Carried>()                  // custodia
    private val sentTo = LinkedHashMap<Long, String>()                  // msgId -> shortHex receptor
    /** Un frame en custodia: el contenido (raw, kind, ts) es lo que se guarda y bombea. */
    class Carried(val msgId: Long, val raw: ByteArray, val kind: Int, val ts: Long)

    /** Restaura historial, custodia y sentTo del disco. */
    fun load() {
        // Without a context the store lives only in memory.
        val f = file() ?: return
        if (!f.exists()) return
        // On a parse error, entries already read stay loaded; later sections are skipped.
        try {
            val root = JSONObject(f.readText())
            root.optJSONArray("h")?.let { a ->
                for (i in 0 until a.length()) msgFromJson(a.getJSONObject(i))?.let { m -> history[m.id] = m }
            }
            root.optJSONArray("c")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // If the same id appears twice in the file, the last entry wins.
                    carry[o.getLong("i")] = Carried(o.getLong("i"), Base64.decode(o.getString("r"), Base64.NO_WRAP), o.getInt("k"), o.getLong("t"))
                }
            }
            root.optJSONArray("s")?.let { a ->
                for (i in 0 until a.length()) { val o = a.getJSONObject(i); sentTo[o.getLong("i")] = o.getString("d") }
            }
        } catch (_: Exception) { /* archivo corrupto -> empezar limpio */ }
    }

    // Debounce de escritura de custodia: N entregas ~simultaneas = una sola escritura de carry.
    private var lastSaveMs = 0L
    private var carryDirty = false
    private val minSaveGapMs = 3000L
    private fun save() {
        // Debounce state resets before the ctx check, so without a context nothing is written but
        // timing still advances.
        lastSaveMs = System.currentTimeMillis(); carryDirty = false
        val f = file() ?: return
        try {
            val root = JSONObject()
            // Every save rewrites the whole file: history, carry and sentTo together.
            val h = JSONArray(); history.values.forEach { h.put(msgToJson(it)) }
            val c = JSONArray(); carry.values.forEach { car ->
                c.put(JSONObject().apply {
                    put("i", car.msgId); put("r", Base64.encodeToString(car.raw, Base64.NO_WRAP)); put("k", car.kind); put("t", car.ts)
                })
            }
            val s = JSONArray(); sentTo.forEach { (id, d) -> s.put(JSONObject().apply { put("i", id); put("d", d) }) }
            root.put("h", h); root.put("c", c); root.put("s", s)
            // Written beside chat.json and then renamed over it, so a failed or interrupted write
            // leaves the last whole file in place.
            val tmp = File(f.path + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(f)) tmp.delete()
        } catch (_: Exception) { /* best-effort */ }
    }

    /** Escritura pedida: si va seguida, difiere (carry queda dirty) — evita martillar el disco por carga. */
    private fun saveSoon() { if (System.currentTimeMillis() - lastSaveMs >= minSaveGapMs) save() else carryDirty = true }

    /** Fuerza la escritura de un carry dirty. */
    @Synchronized fun flush() { if (carryDirty) save() }

    // ---- Historial ----

    @Synchronized fun putHistory(m: ChatMessage): Boolean {
        // A duplicate id is not overwritten and returns false.
        if (history.containsKey(m.id)) return false   // dedupe
        history[m.id] = m; trimHistory(); save(); return true
    }

    /** Marca de entrega de un mensaje: el receptor confirmo que lo recibio. */
    @Synchronized fun markDelivered(msgId: Long): Boolean {
        val m = history[msgId] ?: return false
        if (m.delivered) return false
        history[msgId] = m.copy(delivered = true); save(); return true
    }

    @Synchronized fun isKnown(msgId: Long): Boolean = history.containsKey(msgId)

    /**
     * Sorted by timestamp, while trimming drops by insertion order.
     */
    @Synchronized fun historyList(): List<ChatMessage> = history.values.sortedBy { it.timestamp }

    // ---- Custodia ----

    @Synchronized fun carryPut(msgId: Long, raw: ByteArray, kind: Int, ts: Long) {
        // A repeated msgId keeps the first raw frame; the new one is ignored.
        if (carry.containsKey(msgId)) return
        carry[msgId] = Carried(msgId, raw, kind, ts)
        // The write may be deferred; it happens on the next flush, carryWindow or immediate save.
        trimCarry(); saveSoon()
    }

    /**
     * An immediate save also persists any deferred carry.
     */
    @Synchronized fun carryDrop(msgId: Long) { if (carry.remove(msgId) != null) save() }   // entrega confirmada -> ya no cargo

    @Synchronized fun isCarrying(msgId: Long): Boolean = carry.containsKey(msgId)

    @Synchronized fun getCarried(msgId: Long): Carried? = carry[msgId]

    /** Ventana ROTATIVA de entregas: hasta [cap] frames de la custodia, empezando en [offset] y
     *  dando la vuelta. Avanzando el offset -> con el tiempo TODOS salen, aunque [cap] sea chico.
     *  NO se borran al entregar (eso lo hace carryDrop).
     *  Antes de cortar, DEPURA los vencidos (carryTtlMs) para que la custodia no crezca sin fin. */
    @Synchronized fun carryWindow(offset: Int, cap: Int, now: Long): List<Carried> {
        purgeExpired(now)          // higiene antes de elegir una ventana
        // Writes any deferred carry, including removals from purgeExpired.
        flush()                    // persiste un carry pendiente
        val all = carry.values.toList(); val n = all.size
        if (n == 0) return emptyList()
        // Double modulo maps any offset, even negative, into 0..n-1; offset -1 with 5 frames
        // starts at index 4.
        val start = ((offset % n) + n) % n
        // Returns at most n frames, so no frame repeats within one window; cap must not be
        // negative.
        return List(minOf(cap, n)) { all[(start + it) % n] }
    }

    @Synchronized fun carrySize(): Int = carry.size

    // ---- Receptor de cada mensaje enviado ----

    @Synchronized fun recordSentTo(msgId: Long, recipientShortHex: String) {
        sentTo[msgId] = recipientShortHex
        // Bound is twice carryMax (600 with defaults); the oldest recorded entries go first.
        if (sentTo.size > carryMax * 2) {
            val it = sentTo.keys.iterator()
            var drop = sentTo.size - carryMax * 2
            while (it.hasNext() && drop > 0) { it.next(); it.remove(); drop-- }
        }
        save()
    }

    @Synchronized fun recipientOf(msgId: Long): String? = sentTo[msgId]

    private fun purgeExpired(now: Long) {
        // Age is judged by the frame's ts; the default TTL is 432,000,000 ms (5 days).
        val cutoff = now - carryTtlMs
        val expired = carry.values.filter { it.ts < cutoff }.map { it.msgId }
        if (expired.isNotEmpty()) { expired.forEach { carry.remove(it) }; saveSoon() }
    }

    private fun trimHistory() {
        while (history.size > historyMax) {
            val oldest = history.keys.first()
            // A failed audio delete is ignored; the entry is still removed.
            history.remove(oldest)?.voicePath?.let { runCatching { File(it).delete() } }   // no dejar audios huerfanos
        }
    }

    private fun trimCarry() {
        // Evicts by insertion order, not by ts: the first frame put is dropped first.
        while (carry.size > carryMax) carry.remove(carry.keys.first())
        var bytes = carry.values.sumOf { it.raw.size }
        // Always keeps at least one frame, even if that single frame alone exceeds carryBytesMax.
        while (bytes > carryBytesMax && carry.size > 1) {
            val f = carry.remove(carry.keys.first()); bytes -= f?.raw?.size ?: 0
        }
    }

    private fun msgToJson(m: ChatMessage) = JSONObject().apply {
        put("id", m.id); put("sh", m.senderShortHex); put("sn", m.senderName); put("tx", m.text)
        put("ts", m.timestamp); put("mn", m.mine); put("dr", m.direct)
        put("vf", m.verified); put("dv", m.delivered); put("hp", m.hops)
        m.voicePath?.let { put("vp", it); put("vs", m.voiceSecs) }   // audio nota de voz (ruta persistente)
    }

    private fun msgFromJson(o: JSONObject): ChatMessage? = try {
        ChatMessage(o.getLong("id"), o.getString("sh"), o.getString("sn"), o.getString("tx"),
            o.getLong("ts"), o.getBoolean("mn"), o.getBoolean("dr"),
            o.optBoolean("vf", true),    // mensajes viejos (sin campo) -> asumo verificados
            o.optBoolean("dv", false), o.optInt("hp", 0),
            o.optString("vp").takeIf { it.isNotEmpty() }, o.optInt("vs", 0))   // voz tolera mensajes viejos sin audio
    } catch (_: Exception) { null }

    private fun file(): File? = ctx?.let { File(it.filesDir, "chat.json") }
}

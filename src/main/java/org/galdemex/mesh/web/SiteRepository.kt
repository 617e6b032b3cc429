package org.galdemex.mesh.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet

/**
 * Local store of all known sites: persistence, index exchange, versioning and demo-seeding.
 * Exposes an [Observer] so screens refresh on changes, and a [bindSender] so outgoing packets
 * can be broadcast. Publishing and tombstoning go through here.
 */
object SiteRepository {

    private const val MAX_REQ_PER_INDEX = 12
    private const val INDEX_CAP = 90                 // digests per index packet
    private const val REQUEST_COOLDOWN = 25_000L
    private const val SERVE_COOLDOWN = 15_000L
    private const val VER_PREFS = "galdemex_web_ver"

    fun interface Observer { fun onSitesChanged() }

    @Volatile private var identity: Identity? = null
    @Volatile private var appCtx: Context? = null
    @Volatile private var sender: ((Packet) -> Unit)? = null
    private val observers = CopyOnWriteArrayList<Observer>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: SiteStore
    private val rng = SecureRandom()

    private var myHex: String = ""
    private var myShortHex: String = ""
    // Round-robin cursor so repeated index exchanges walk through the catalog instead of
    // always re-sending the same first slice.
    private var indexOffset = 0

    private val lastRequested = lruMap()
    private val lastServed = lruMap()

    /** Idempotent; loads persisted sites for this identity. */
    fun init(ctx: Context, id: Identity) {
        // A second call is a no-op, even with a different identity.
        if (identity != null && ::store.isInitialized) return
        identity = id
        appCtx = ctx.applicationContext
        myHex = AppProtocol.toHex(id.signPublicKey)
        myShortHex = AppProtocol.toHex(id.shortId)
        store = SiteStore(ctx.applicationContext, myHex).also { it.load() }
    }

    /** Binds the function used to broadcast outgoing packets. */
    fun bindSender(send: (Packet) -> Unit) { sender = send }

    fun register(o: Observer) { observers.addIfAbsent(o) }
    fun unregister(o: Observer) { observers.remove(o) }

    fun directory(): List<SiteRecord> = if (::store.isInitialized) store.directory() else emptyList()
    fun get(key: String): SiteRecord? = if (::store.isInitialized) store.get(key) else null
    fun mySites(): List<SiteRecord> = if (::store.isInitialized) store.mySites(myHex) else emptyList()
    fun myHexId(): String = myHex
    /** Hex form of this identity's short id. */
    fun myShortHexId(): String = myShortHex

    // -- authoring -------------------------------------------------------

    /**
     * Create or update one of this identity's sites. [siteId] = null publishes a NEW site;
     * pass an existing id to overwrite (new version). Returns the siteId, or null on failure.
     */
    fun publish(title: String, category: Int, body: String, siteId: String? = null): String? {
        val id = identity ?: return null
        val sid = siteId ?: newSiteId()
        val version = nextVersion(sid)
        val bytes = SiteCodec.encodeRecord(
            id, sid, version, 0,
            category, System.currentTimeMillis(),
            title.trim().ifEmpty { "Sin título" }, ChatRepository.nickname,
            body,
        )
        // The record is parsed back from the encoded bytes, so the local copy matches what peers
        // receive. If parsing fails, nothing is stored or sent.
        val local = SiteCodec.parseRecord(bytes) ?: return null
        store.merge(local)
        sender?.invoke(Packet.create(id, Packet.TYPE_SITE, bytes))
        notifyChanged()
        return sid
    }

    /** Tombstone one of this identity's sites (retract) with a new version. */
    fun deleteSite(siteId: String) {
        val id = identity ?: return
        // Only this identity's own sites can be tombstoned, because the key is built from myHex.
        val existing = store.get("$myHex:$siteId") ?: return
        val version = nextVersion(siteId)
        // Flag 1 with an empty body marks the tombstone. Category and title are carried over from
        // the existing record.
        val bytes = SiteCodec.encodeRecord(
            id, siteId, version, 1,
            existing.category, System.currentTimeMillis(),
            existing.title, ChatRepository.nickname, "",
        )
        val local = SiteCodec.parseRecord(bytes) ?: return
        store.merge(local)
        sender?.invoke(Packet.create(id, Packet.TYPE_SITE, bytes))
        notifyChanged()
    }

    /** Monotonic per-site version: strictly greater than anything we've seen for this key. */
    private fun nextVersion(siteId: String): Int {
        val key = "$myHex:$siteId"
        val seen = store.get(key)?.version ?: 0
        val prefs = appCtx?.getSharedPreferences(VER_PREFS, Context.MODE_PRIVATE)
        val prior = prefs?.getInt(siteId, 0) ?: 0
        val next = maxOf(seen, prior) + 1
        prefs?.edit()?.putInt(siteId, next)?.apply()
        return next
    }

    // -- inbound ---------------------------------------------------------

    /** Handle a site packet off the wire. Returns follow-up packets for the caller to send
     *  (REQUESTs for missing sites, or a served SITE). Never re-broadcasts. */
    fun ingest(packet: Packet): List<Packet> {
        val id = identity ?: return emptyList()
        if (!::store.isInitialized) return emptyList()
        when (packet.type) {
            Packet.TYPE_SITE -> {
                val record = SiteCodec.parseRecord(packet.payload) ?: return emptyList()
                // Stamping a received SITE as just served means a REQUEST for the same key within
                // SERVE_COOLDOWN is not answered again here, because another peer has just sent
                // it.
                synchronized(lastServed) { lastServed[record.key] = System.currentTimeMillis() }
                if (store.merge(record)) notifyChanged()
                return emptyList()
            }
            Packet.TYPE_SITE_INDEX -> {
                val their = SiteCodec.parseIndex(packet.payload)
                val missing = store.missing(their)
                val now = System.currentTimeMillis()
                val out = ArrayList<Packet>()
                for ((key, ver) in missing) {
                    // Each key is requested at most once per REQUEST_COOLDOWN (25 s), however many
                    // peers advertise it.
                    if (synchronized(lastRequested) {
                            val last = lastRequested[key]
                            last != null && now - last < REQUEST_COOLDOWN
                        }) continue
                    synchronized(lastRequested) { lastRequested[key] = now }
                    out += Packet.create(id, Packet.TYPE_SITE_REQUEST,
                        SiteCodec.encodeRequest(key, ver))
                    // Caps follow-ups at 12 REQUESTs per index. Keys left over are picked up from
                    // later indexes.
                    if (out.size >= MAX_REQ_PER_INDEX) break
                }
                return out
            }
            Packet.TYPE_SITE_REQUEST -> {
                val req = SiteCodec.parseRequest(packet.payload) ?: return emptyList()
                val record = store.get(req.key) ?: return emptyList()
                // Stays silent when the copy held here is older than the requester needs.
                if (record.version < req.minVersion) return emptyList()
                val now = System.currentTimeMillis()
                val throttled = synchronized(lastServed) {
                    val last = lastServed[req.key]
                    last != null && now - last < SERVE_COOLDOWN
                }
                if (throttled) return emptyList()
                synchronized(lastServed) { lastServed[req.key] = now }
                // Reply with the record's original bytes.
                return listOf(Packet.create(id, Packet.TYPE_SITE, record.raw))
            }
        }
        return emptyList()
    }

    /** Build a periodic site-index packet (round-robin slice of the known catalog), or null if
     *  there is nothing to send. */
    fun buildIndexPacket(): Packet? {
        val id = identity ?: return null
        if (!::store.isInitialized) return null
        val digests = store.digests(indexOffset, INDEX_CAP)
        // Nothing is sent and the offset is not advanced when the slice is empty.
        if (digests.isEmpty()) return null
        indexOffset += INDEX_CAP  // advance so the next index covers the next slice
        return Packet.create(id, Packet.TYPE_SITE_INDEX, SiteCodec.encodeIndex(digests))
    }

    private fun newSiteId(): String {
        // 5 random bytes give a 10-character hex id.
        val b = ByteArray(5).also { rng.nextBytes(it) }
        return AppProtocol.toHex(b)
    }

    /** Seed a handful of sample local sites under fixed ids so the screen can be shown
     *  without a second device. */
    fun seedDemo() {
        val id = identity ?: return
        if (!::store.isInitialized) return
        val t = System.currentTimeMillis()
        // Fixed seeds yield the same demo identities on every run, so reseeding reuses the same
        // keys.
        val plumber = Identity.fromSeed(ByteArray(32) { 7 })
        val vendor = Identity.fromSeed(ByteArray(32) { 9 })
        fun add(other: Identity, sid: String, nick: String, cat: Int, title: String, body: String, ageMin: Int) {
            val bytes = SiteCodec.encodeRecord(other, sid, 1, 0, cat,
                t - ageMin * 60_000L, title, nick, body)
            SiteCodec.parseRecord(bytes)?.let { store.merge(it) }
        }
        add(plumber, "demoa", "Maritza", 3, "Plomería a domicilio",
            "Arreglo fugas, tanques y bombas de agua. Precio justo. Escríbeme por privado.", 30)
        add(vendor, "demob", "Yoandry", 1, "Vendo bicicleta 26",
            "En buen estado, gomas nuevas. Cambio por batería de moto o vendo. Toca en el edificio 14.", 90)
        add(id, "democ", ChatRepository.nickname, 0, "Corte de agua programado",
            "El reparto queda sin bombeo mañana de 8 a 12. Llenen recipientes esta noche.", 120)
        add(plumber, "demod", "Maritza", 2, "Busco metformina para mi mamá",
            "Es diabética. Si a alguien le sobra, se lo agradezco de corazón. Cambio o pago.", 200)
        notifyChanged()
    }

    /**
     * Access-order map: get() also reorders entries, so reads are synchronized too. Past 1024
     * keys, the least recently touched key is dropped.
     */
    private fun lruMap(): LinkedHashMap<String, Long> =
        object : LinkedHashMap<String, Long>(256, 0.75f, true) {
            override fun removeEldestEntry(eldest: Map.Entry<String, Long>) = size > 1024
        }

    /**
     * Posts to the main looper so observers always run on the UI thread, whichever thread changed
     * the store.
     */
    private fun notifyChanged() { main.post { observers.forEach { it.onSitesChanged() } } }
}

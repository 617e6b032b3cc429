package org.galdemex.mesh.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import org.galdemex.mesh.MainActivity
import org.galdemex.mesh.R
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet

/**
 * Estado de la capa de la app: peers, historial y silenciados. Se alimenta de
 * paquetes del mallado; la UI observa vía [Observer].
 */
object ChatRepository {

    private const val PREFS = "galdemex_app"
    private const val KEY_NAME = "nick"

    interface Observer {
        /** El historial o los peers cambiaron: refrescar. */
        fun onChanged()
        /** Barra de estado: peers en línea y si el mallado está activo. */
        fun onStatus(peers: Int, running: Boolean)
    }

    /** Un peer se considera "en línea" si lo oímos en este intervalo (ms). */
    private const val ONLINE_WINDOW_MS = 45_000L

    private val main = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArrayList<Observer>()

    private val peers = LinkedHashMap<String, PeerInfo>()
    private val muted: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())

    @Volatile private var sender: ((Packet) -> Unit)? = null
    @Volatile private var app: Context? = null
    private var store: MessageStore? = null

    @Volatile var nickname: String = "Vecino"
    @Volatile var peerCount: Int = 0
        private set
    @Volatile var running: Boolean = false
        private set
    @Volatile var longRangeOn: Boolean = false
        private set

    @Volatile var identity: Identity? = null
    private var refloodOffset = 0

    /** Fija la identidad; carga nombre, silenciados e historial. */
    fun init(ctx: Context, id: Identity) {
        identity = id
        app = ctx.applicationContext
        nickname = prefs(ctx).getString(KEY_NAME, null) ?: defaultName(ctx, id)
        // silenciados: se restauran de prefs
        muted.clear()
        // Cleared first so a repeated init does not mix in entries from an earlier run.
        muted.addAll(prefs(ctx).getStringSet(KEY_MUTED, emptySet()) ?: emptySet())
        // The store is created and loaded only once; later init calls keep the history already in
        // memory.
        if (store == null) {
            store = MessageStore(ctx.applicationContext).also { it.load() }
        }
        createMsgChannel()
    }

    /** Activo = el usuario ve la app: no notificar mensajes, solo mostrarlos. */
    @Volatile private var foreground: Boolean = false
    fun setForeground(fg: Boolean) { foreground = fg }

    private const val KEY_MUTED = "muted"

    fun isMuted(shortHex: String): Boolean = muted.contains(shortHex)

    fun muteUser(shortHex: String) {
        muted.add(shortHex)
        // Saves a snapshot of the set; without a context the change stays in memory only.
        app?.let { prefs(it).edit().putStringSet(KEY_MUTED, HashSet(muted)).apply() }
        notifyChanged()
    }

    fun unmuteUser(shortHex: String) {
        muted.remove(shortHex)
        app?.let { prefs(it).edit().putStringSet(KEY_MUTED, HashSet(muted)).apply() }
        notifyChanged()
    }

    fun bindSender(send: (Packet) -> Unit) { sender = send }

    fun setNickname(ctx: Context, name: String) {
        // Trimmed; blank becomes the neighbour string; then cut to 24 characters.
        val n = name.trim().ifEmpty { ctx.getString(R.string.neighbor) }.take(24)
        nickname = n
        prefs(ctx).edit().putString(KEY_NAME, n).apply()
    }

    fun setRunning(r: Boolean) {
        running = r
        notifyStatus()
    }

    fun setPeerCount(n: Int) {
        peerCount = n
        notifyStatus()
    }

    fun setLongRange(on: Boolean) {
        longRangeOn = on
        notifyStatus()
    }

    /** Peers oídos dentro de [ONLINE_WINDOW_MS]. */
    fun onlineCount(): Int {
        val now = System.currentTimeMillis()
        // Inclusive: a peer heard exactly 45_000 ms ago still counts as online.
        return synchronized(peers) { peers.values.count { now - it.lastSeen <= ONLINE_WINDOW_MS } }
    }

    fun refreshOnline(): Boolean = notifyStatus()

    /**
     * Muted senders are hidden from the list, but our own messages always stay visible.
     */
    fun snapshotMessages(): List<ChatMessage> = store?.historyList()
        .orEmpty().filter { it.mine || it.senderShortHex !in muted }

    fun snapshotPeers(): List<PeerInfo> = synchronized(peers) {
        peers.values.sortedByDescending { it.lastSeen }
    }

    fun register(o: Observer) { observers.addIfAbsent(o) }
    fun unregister(o: Observer) { observers -= o }

    /** Difunde un mensaje público y lo guarda como propio. */
    fun sendPublic(text: String) {
        val id = identity ?: return
        val t = AppProtocol.clampText(text)
        if (t.isEmpty()) return
        val packet = Packet.create(id, Packet.TYPE_PUBLIC, AppProtocol.buildPublic(t))
        // Stored as our own before sending, so it appears in history even when no sender is bound
        // yet.
        addMessage(
            ChatMessage(
                id = packet.msgId,
                senderShortHex = hex(id.shortId),
                senderName = nickname,
                text = t,
                timestamp = packet.timestamp,
                mine = true, direct = false, verified = true
            )
        )
        sender?.invoke(packet)
    }

    /**
     * Envía texto cifrado directo a un peer por su shortId hex. El paquete se
     * guarda para seguir llevándolo hasta que llegue el ACK del destino.
     */
    fun sendDirect(peerShortHex: String, text: String) {
        val id = identity ?: return
        val peer = synchronized(peers) { peers[peerShortHex] } ?: return
        val t = AppProtocol.clampText(text)
        if (t.isEmpty()) return
        // Both ends derive the same key from their own private key and the other side's agree key,
        // so the receiver decrypts with the sender's agreePublicKey carried in the header.
        val cipher = Identity.encrypt(id.sharedKey(peer.agreeKey), t.toByteArray(Charsets.UTF_8))
        val payload = AppProtocol.buildDirectHeader(peerShortHex.hexToBytes(), id.agreePublicKey, cipher)
        val packet = Packet.create(id, Packet.TYPE_DIRECT, payload)
        addMessage(
            ChatMessage(
                id = packet.msgId,
                senderShortHex = hex(id.shortId),
                senderName = s(R.string.me_to, peer.name),
                text = t,
                timestamp = packet.timestamp,
                mine = true, direct = true, verified = true
            )
        )
        sender?.invoke(packet)
        val st = store!!
        // Kept as type 2 so reflood keeps resending it; recordSentTo lets handleAck tell this DM
        // apart from carried ones and check the ACK comes from this peer.
        st.carryPut(packet.msgId, packet.encode(), Packet.TYPE_DIRECT, System.currentTimeMillis())
        st.recordSentTo(packet.msgId, peer.shortHex)
    }

    /** Texto de la burbuja de voz: la duración lo hace explícito sin abrirla. */
    private fun voiceLabel(secs: Int): String = s(R.string.voice_note_secs, secs)

    private fun s(id: Int, vararg args: Any): String =
        app?.getString(id, *args) ?: ""

    /** Guarda el .amr en filesDir y devuelve su ruta (null si falla o no hay ctx). */
    private fun saveVoice(msgId: Long, amr: ByteArray): String? {
        val ctx = app ?: return null
        return try {
            val dir = File(ctx.filesDir, "voice").apply { mkdirs() }
            // One file per msgId, so the same msgId always maps to the same path.
            File(dir, "v$msgId.amr").apply { writeBytes(amr) }.absolutePath
        } catch (e: Exception) {
            // Any write failure leaves the message without audio instead of aborting ingest.
            null
        }
    }

    /** Recibe un paquete decodificado del mallado. */
    fun ingest(packet: Packet) {
        val id = identity ?: return
        when (packet.type) {
            // anuncio de un peer
            Packet.TYPE_ANNOUNCE -> {
                val ann = AppProtocol.parseAnnounce(packet.payload) ?: return
                val short = hex(packet.senderShortId)
                // Our own announce comes back through the mesh; it must not add us as a peer.
                if (short == hex(id.shortId)) return
                synchronized(peers) {
                    val prev = peers[short]
                    peers[short] = if (prev == null) {
                        PeerInfo(
                            short, ann.name, packet.senderKey, ann.agreePub,
                            Identity.fingerprintOf(packet.senderKey), System.currentTimeMillis()
                        )
                    } else {
                        // An existing peer keeps the keys and fingerprint from its first announce;
                        // only name and lastSeen change.
                        prev.copy(name = ann.name, lastSeen = System.currentTimeMillis())
                    }
                }
                notifyChanged(); notifyStatus()
            }

            // mensaje público
            Packet.TYPE_PUBLIC -> {
                val sender = hex(packet.senderShortId)
                if (sender == hex(id.shortId)) return
                val voice = AppProtocol.parseVoice(packet.payload)
                // nota de voz ya recibida: no duplicar archivo ni mensaje
                if (voice != null && store?.isKnown(packet.msgId) == true) return
                addMessage(
                    if (voice != null) {
                        ChatMessage(
                            id = packet.msgId,
                            senderShortHex = sender,
                            senderName = nameOf(sender),
                            text = voiceLabel(voice.secs),
                            timestamp = packet.timestamp,
                            mine = false, direct = false, verified = true,
                            voicePath = saveVoice(packet.msgId, voice.amr),
                            voiceSecs = voice.secs, hops = hopsOf(packet)
                        )
                    } else {
                        ChatMessage(
                            id = packet.msgId,
                            senderShortHex = sender,
                            senderName = nameOf(sender),
                            text = AppProtocol.parsePublic(packet.payload),
                            timestamp = packet.timestamp,
                            mine = false, direct = false, verified = true,
                            hops = hopsOf(packet)
                        )
                    }
                )
            }

            // mensaje directo cifrado
            Packet.TYPE_DIRECT -> {
                val dm = AppProtocol.parseDirect(packet.payload) ?: return
                // Compared as bytes against our own shortId; anything else is stored for carrying
                // and not decrypted.
                if (!dm.destShortId.contentEquals(id.shortId)) {
                    // no es para mí: guardarlo para seguir llevándolo por la malla
                    store?.carryPut(
                        packet.msgId, packet.encode(),
                        Packet.TYPE_DIRECT, System.currentTimeMillis()
                    )
                    return
                }
                val clear = Identity.decrypt(id.sharedKey(dm.senderAgreePub), dm.cipher)
                    ?: return
                val sender = hex(packet.senderShortId)
                val voice = AppProtocol.parseVoice(clear)
                val saved = if (voice != null) {
                    // ya conocido (mismo msgId): no volver a guardar el .amr
                    // A known msgId skips the .amr write; the message itself is then deduplicated
                    // by addMessage.
                    val skip = store?.isKnown(packet.msgId) == true
                    addMessage(
                        ChatMessage(
                            id = packet.msgId,
                            senderShortHex = sender,
                            senderName = "🔒 ${nameOf(sender)}",
                            text = voiceLabel(voice.secs),
                            timestamp = packet.timestamp,
                            mine = false, direct = true, verified = true,
                            voicePath = if (skip) null
                                else saveVoice(packet.msgId, voice.amr),
                            voiceSecs = voice.secs, hops = hopsOf(packet)
                        )
                    )
                } else {
                    addMessage(
                        ChatMessage(
                            id = packet.msgId,
                            senderShortHex = sender,
                            senderName = "🔒 ${nameOf(sender)}",
                            text = clear.toString(Charsets.UTF_8),
                            timestamp = packet.timestamp,
                            mine = false, direct = true, verified = true,
                            hops = hopsOf(packet)
                        )
                    )
                }
                // mensaje nuevo: avisar al remitente con un ACK (una sola vez)
                if (saved) sendAck(id, packet.msgId)
            }

            // ACK de un mensaje directo
            Packet.TYPE_ACK -> handleAck(id, packet)
        }
    }

    /** Fabrica y difunde un ACK para el dmMsgId recibido. */
    private fun sendAck(id: Identity, dmMsgId: Long) {
        val ack = Packet.create(id, Packet.TYPE_ACK, encodeAck(dmMsgId))
        sender?.invoke(ack)
        store?.carryPut(ack.msgId, ack.encode(), Packet.TYPE_ACK, System.currentTimeMillis())
    }

    /**
     * ACK recibido: si confirma un DM mío y viene de su destinatario, lo marca
     * entregado y deja de llevarlo. Si no es de un DM mío, suelta el DM llevado
     * que confirma y guarda el ACK para seguir llevándolo.
     */
    private fun handleAck(id: Identity, packet: Packet) {
        val st = store ?: return
        val dmMsgId = decodeAck(packet.payload) ?: return
        val sender = hex(packet.senderShortId)
        val recipient = st.recipientOf(dmMsgId)
        // A DM of mine is confirmed only by an ACK from its recipient; an ACK from anyone else is
        // dropped and not carried.
        if (recipient != null) {
            if (recipient == sender) {
                if (st.markDelivered(dmMsgId)) notifyChanged()
                st.carryDrop(dmMsgId) // entregado: ya no hace falta llevarlo
            }
            return // DM mío: el ACK no se sigue llevando
        }
        // DM ajeno que llevo: si el ACK viene de su destino, dejar de llevarlo
        val carriedDm = st.getCarried(dmMsgId)
        if (carriedDm != null) {
            // Drop a carried DM only when the ACK sender matches the DM's destination, so a stray
            // ACK cannot stop delivery.
            val dm = Packet.decode(carriedDm.raw)?.let { AppProtocol.parseDirect(it.payload) }
            if (dm != null && dm.destShortId.contentEquals(packet.senderShortId)) {
                st.carryDrop(dmMsgId)
            }
        }
        // llevar el ACK para que llegue al remitente del DM
        st.carryPut(packet.msgId, packet.encode(), Packet.TYPE_ACK, System.currentTimeMillis())
    }

    /** Reenvía el siguiente lote de lo que llevamos, avanzando el cursor. */
    fun reflood() {
        val send = sender ?: return
        val st = store ?: return
        // The cursor advances by the number actually returned, at most REFLOOD_PER_ROUND (30) per
        // call.
        val batch = st.carryWindow(refloodOffset, REFLOOD_PER_ROUND, System.currentTimeMillis())
        refloodOffset += batch.size
        for (c in batch) {
            val p = Packet.decode(c.raw) ?: continue
            // Every resent packet gets the full TTL again, so carried packets travel as far as
            // fresh ones.
            p.ttl = Packet.DEFAULT_TTL
            send.invoke(p)
        }
    }

    // ACK: el msgId del DM en 8 bytes.
    private fun encodeAck(dmMsgId: Long): ByteArray =
        ByteBuffer.allocate(8).putLong(dmMsgId).array()
    /**
     * Fewer than 8 bytes gives null; otherwise the first 8 bytes are read big-endian, matching
     * encodeAck.
     */
    private fun decodeAck(p: ByteArray): Long? =
        if (p.size >= 8) ByteBuffer.wrap(p).long else null

    private const val REFLOOD_PER_ROUND = 30

    private fun nameOf(shortHex: String): String =
        synchronized(peers) { peers[shortHex]?.name }
            ?: s(R.string.neighbor_short, shortHex.take(4))

    // los paquetes salen con TTL 6
    private fun hopsOf(packet: Packet): Int = (Packet.DEFAULT_TTL - packet.ttl).coerceIn(0, 30)

    /** Peers en línea, el oído más recientemente primero. */
    fun onlinePeers(): List<PeerInfo> {
        val now = System.currentTimeMillis()
        return synchronized(peers) {
            peers.values.filter { now - it.lastSeen <= ONLINE_WINDOW_MS }
                .sortedByDescending { it.lastSeen }
        }
    }

    /** Pobla peers y mensajes de muestra para la demo. */
    fun seedDemo() {
        val id = identity ?: return
        val me = hex(id.shortId)
        val now = System.currentTimeMillis()

        val p1 = "a1b2c3d4e5f6"
        val p2 = "1122334455aa"
        val p3 = "9988776655cc"
        fun fp(s: String): String {
            // Each byte is the string's hashCode plus the index, truncated to 8 bits, so each demo
            // peer gets a repeatable fingerprint.
            val bytes = ByteArray(32) { (s.hashCode() + it).toByte() }
            return Identity.fingerprintOf(bytes)
        }
        synchronized(peers) {
            peers[p1] = PeerInfo(p1, "Maritza", ByteArray(32), ByteArray(32), fp(p1), now)
            peers[p2] = PeerInfo(p2, "Yoandry", ByteArray(32), ByteArray(32), fp(p2), now)
            peers[p3] = PeerInfo(p3, "El Chino", ByteArray(32), ByteArray(32), fp(p3), now)
        }

        // The unit used for the demo offsets is 90 s; e.g. 6 * min puts a message 9 minutes back.
        val min = 90_000L

        fun public(id: Long, sender: String, name: String, text: String, ago: Long, hops: Int) =
            ChatMessage(
                id = id, senderShortHex = sender, senderName = name, text = text,
                timestamp = now - ago, mine = false, direct = false, verified = true, hops = hops
            )

        addMessage(public(9000001, p1, "Maritza", "Se fue la corriente en todo el reparto. ¿Alguien sabe hasta cuándo?", 6 * min, 3))
        addMessage(public(9000002, p2, "Yoandry", "Dicen que hasta las 6. Aprovechen y carguen los teléfonos ahora.", 5 * min, 1))
        addMessage(
            ChatMessage(
                id = 9000003, senderShortHex = me, senderName = nickname,
                text = "Gracias por avisar. ¿Alguien tiene agua? Llevo dos días sin bombeo.",
                timestamp = now - 4 * min, mine = true, direct = false, verified = true
            )
        )
        addMessage(public(9000004, p3, "El Chino", "Yo tengo un tanque lleno, pásate con un pomo.", 3 * min, 2))
        addMessage(
            ChatMessage(
                id = 9000005, senderShortHex = p1, senderName = "🔒 Maritza",
                text = "Cuídate, la cola de la bodega está tremenda hoy.",
                timestamp = now - 2 * min, mine = false, direct = true, verified = true, hops = 2
            )
        )
        // nota de voz de muestra en la demo
        val demoAmr = demoAmrBytes(3)
        addMessage(
            ChatMessage(
                id = 9000007, senderShortHex = p3, senderName = "El Chino",
                text = voiceLabel(3), timestamp = now - min + 20_000,
                mine = false, direct = false, verified = true, hops = 2,
                voicePath = saveVoice(9000007, demoAmr), voiceSecs = 3
            )
        )
        addMessage(
            ChatMessage(
                id = 9000006, senderShortHex = me, senderName = "yo → El Chino",
                text = "Voy para allá ahora mismo, ¡gracias!",
                timestamp = now - min, mine = true, direct = true, verified = true,
                delivered = true
            )
        )
        notifyChanged(); notifyStatus()
    }

    /**
     * .amr AMR-NB de silencio para la demo: cabecera y tramas de 13 bytes
     * que empiezan en 0x04.
     */
    private fun demoAmrBytes(secs: Int): ByteArray {
        val header = byteArrayOf(0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A) // #!AMR\n
        // Example: 3 s = 150 frames × 13 = 1950 bytes, plus the 6-byte header = 1956 bytes.
        val frames = secs * 50 // AMR-NB: 50 tramas por segundo
        val silence = ByteArray(frames * 13)
        var i = 0
        // Only the first byte of each 13-byte frame is set; the rest stay zero.
        while (i < silence.size) { silence[i] = 0x04; i += 13 }
        return header + silence
    }

    /**
     * Returns false when there is no store yet or the message was already stored; only true
     * triggers the DM ACK.
     */
    private fun addMessage(m: ChatMessage): Boolean {
        val st = store ?: return false
        // ya guardado: no renotificar al usuario
        if (!st.putHistory(m)) return false
        // notificar solo lo que me llegó a mí y solo si la app no la estoy viendo;
        // conversación silenciada: queda en el historial pero sin aviso
        if (!m.mine && !foreground && m.senderShortHex !in muted) notifyMessage(m)
        notifyChanged()
        return true
    }

    /** Notificación local de mensaje nuevo (se cierra al tocarla). */
    private fun notifyMessage(m: ChatMessage) {
        val ctx = app ?: return
        // Android 13+ exige el permiso: si no lo dio el usuario, silencio total
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return

        // sin emoji del candado en el nombre de la notificación (texto plano escueto)
        val who = m.senderName.removePrefix("🔒 ")
        val title = ctx.getString(if (m.direct) R.string.notif_dm_title else R.string.notif_public_title)
        // DM text is not shown in the notification, only who sent it; public messages show the
        // text.
        val body = if (m.direct) ctx.getString(R.string.notif_dm_text, who)
                   else "$who: ${m.text}"

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required on newer Android.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // From API 26 the builder needs the channel created in createMsgChannel.
        val notif = (if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(ctx, CHANNEL_MSG) else Notification.Builder(ctx))
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_MSG_ID, notif)
        } catch (e: Exception) { // si no se puede notificar, se ignora
        }
    }

    private fun createMsgChannel() {
        val ctx = app ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MSG, ctx.getString(R.string.channel_msgs),
                    NotificationManager.IMPORTANCE_HIGH // pop-up con sonido = aviso claro
                ).apply { description = ctx.getString(R.string.channel_msgs_desc) }
            )
        }
    }

    /**
     * Observers are always called on the main thread; the Boolean is the result of post, which
     * refreshOnline returns.
     */
    private fun notifyChanged(): Boolean = main.post { observers.forEach { it.onChanged() } }

    private fun notifyStatus(): Boolean = main.post {
        // Counted inside the posted block, so the status reflects the time it runs, not the time
        // it was posted.
        val online = onlineCount()
        observers.forEach { it.onStatus(online, running) }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun defaultName(ctx: Context, id: Identity) =
        ctx.getString(R.string.default_nick, hex(id.shortId).take(4))

    // hex en un solo lugar
    fun hex(bytes: ByteArray): String = AppProtocol.toHex(bytes)
    private fun String.hexToBytes(): ByteArray {
        // Two hex chars per byte, e.g. "a1b2" gives 0xa1, 0xb2; an odd trailing char is ignored.
        val out = ByteArray(length / 2)
        for (i in out.indices) {
            val hi = hexVal(this[2 * i]); val lo = hexVal(this[2 * i + 1])
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
    /**
     * Accepts both cases; any other char counts as 0.
     */
    private fun hexVal(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'; in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10; else -> 0
    }

    private const val CHANNEL_MSG = "galdemex_msg"
    private const val NOTIF_MSG_ID = 2
}

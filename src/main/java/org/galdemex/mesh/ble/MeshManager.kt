package org.galdemex.mesh.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet

/**
 * La malla BLE. Combina los dos roles a la vez:
 *  - CLIENTE: escanea el service UUID; al detectar un vecino, se conecta como central
 *    (GATT cliente).
 *  - SERVIDOR: anuncia ese mismo UUID y acepta suscriptores (GATT servidor).
 *
 * Forwarding con TTL + dedup por msgId. Verifica la firma de todo paquete recibido;
 * lo reenvía aunque no sea para nosotros.
 */
class MeshManager(
    private val context: Context,
    private val identity: Identity,
    private val listener: Listener
) {
    interface Listener {
        fun onPacket(packet: Packet, fromLinkId: String)
        fun onPeersChanged(count: Int)
        fun onLog(msg: String)
    }

    private val adapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    private lateinit var handler: Handler
    private lateinit var worker: HandlerThread

    private val clientLinks = ConcurrentHashMap<String, ClientLink>() // address -> link
    private val attempting = Collections.synchronizedSet(mutableSetOf<String>())
    private val recentFail = ConcurrentHashMap<String, Long>() // address -> último fallo (backoff)
    // msgIds vistos (anti-loop), acotado a 2048 entradas
    private val seen = object : LinkedHashMap<Long, Boolean>(1024, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Boolean>?): Boolean = size > 2048
    }
    private var server: MeshServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    @Volatile private var running = false

    /** Transporte de otro medio: recibe lo que la malla difunde. */
    interface ExtraTransport {
        fun dispatch(bytes: ByteArray, exceptLinkId: String?)
        fun linkCount(): Int
    }

    @Volatile private var extra: ExtraTransport? = null
    @Volatile private var lastScanStart = 0L
    @Volatile private var lastKick = 0L // throttle de la sincronización oportunista
    @Volatile private var advertising = false
    private var screenReceiverRegistered = false

    fun setExtraTransport(t: ExtraTransport?) { extra = t; updatePeers() }

    /** Un paquete que llega de otro medio: se procesa y se reenvía. */
    fun ingestExternal(linkId: String, data: ByteArray) = onLinkBytes(linkId, data)

    /** Llamar cuando cambia el número de peers del medio externo, para actualizar la UI. */
    fun notifyPeersChanged() = updatePeers()

    /** Genera el payload de los anuncios periódicos; si devuelve null no se anuncia. */
    var announceBuilder: (() -> ByteArray?)? = null

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Returns false without touching any state when there is no adapter or Bluetooth is off.
        if (adapter == null || adapter?.isEnabled != true) return false
        running = true
        // The handler must exist before the announce and keep-alive loops are scheduled, and
        // before server callbacks call kickAnnounce.
        worker = HandlerThread("galdemex-mesh").also { it.start() }
        handler = Handler(worker.looper)

        server = MeshServer(context, onBytes = ::onLinkBytes, // RX del vecino
            onSubscribersChanged = { updatePeers(); kickAnnounce() }) // nuevo peer → sync oportunista
        if (server?.open() != true) listener.onLog("No se pudo abrir el servidor GATT")
        startAdvertising()
        startScanning()
        registerScreenReceiver()
        scheduleAnnounce()
        scheduleKeepAlive()
        listener.onLog("Malla iniciada")
        return true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Cleared first so that pending loops and callbacks stop before links are closed.
        running = false
        unregisterScreenReceiver()
        // Errors are ignored so stop() always gets on to close the links and the server.
        try { advertiser?.stopAdvertising(advCb) } catch (_: Exception) {}
        advertising = false
        try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        clientLinks.values.forEach { it.close() }
        clientLinks.clear()
        server?.close()
        // quitSafely discards delayed tasks that are not yet due, such as the announce and
        // keep-alive timers.
        if (::worker.isInitialized) worker.quitSafely()
    }

    /**
     * Ready client links, server subscribers and extra-transport links are each counted separately
     * and added together.
     */
    fun getPeerCount(): Int = clientLinks.values.count { it.ready } + (server?.subscriberCount ?: 0) + (extra?.linkCount() ?: 0)
    fun getLongRangePeers(): Int = (extra?.linkCount() ?: 0)

    /** Difunde un paquete propio (lo guardamos como visto y lo mandamos). */
    fun broadcast(packet: Packet) {
        // Our own msgId is marked first, so copies that neighbors relay back to us are dropped in
        // onLinkBytes.
        markSeen(packet.msgId)
        dispatch(packet.encode(), exceptLinkId = null)
    }

    // --- Servidor (anuncio) ---

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        val a = adapter ?: return
        val adv = a.bluetoothLeAdvertiser
        if (adv == null) {
            listener.onLog("Este teléfono no puede anunciarse por BLE (solo recibirá)")
            return
        }
        advertiser = adv
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) // no drenar batería
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false) // ahorra bytes
            .addServiceUuid(BleConstants.SERVICE_PARCEL)
            .build()
        try { adv.startAdvertising(settings, data, advCb) }
        catch (e: Exception) { listener.onLog("Fallo al anunciar: ${e.message}") }
    }

    private val advCb = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) { advertising = true }
        override fun onStartFailure(errorCode: Int) {
            // ALREADY_STARTED (3) significa que YA está anunciando → lo flaggeamos OK.
            advertising = errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED
            if (!advertising) listener.onLog("Advertising falló (código $errorCode)")
        }
    }

    // --- Cliente (escaneo y autoconexión) ---

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        val a = adapter ?: return
        scanner = a.bluetoothLeScanner ?: return
        // Solo nos interesan dispositivos que anuncian el service UUID de la malla.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(BleConstants.SERVICE_PARCEL).build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED) // no LOW_LATENCY
            .build()
        try { scanner?.startScan(filters, settings, scanCb); lastScanStart = System.currentTimeMillis() }
        catch (e: Exception) { listener.onLog("Fallo al escanear: ${e.message}") }
    }

    // --- Keep-alive ---

    /** Cada ~160 s refrescamos scan + advertising. */
    private fun scheduleKeepAlive() {
        if (!running) return
        // Tasks already queued check running again, because stop() may run between posting and
        // execution.
        handler.postDelayed({
            if (!running) return@postDelayed
            restartScan()
            reassertAdvertising()
            scheduleKeepAlive()
        }, 160_000)
    }

    /** Al encender la pantalla reiniciamos el escaneo (restartScan aplica un debounce). */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Only SCREEN_ON triggers a restart, and it runs on the worker thread like the other
            // scanner calls.
            if (i.action == Intent.ACTION_SCREEN_ON && running) handler.post { restartScan() }
        }
    }
    private fun registerScreenReceiver() {
        if (screenReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF)
        }
        try {
            ContextCompat.registerReceiver(context, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            screenReceiverRegistered = true
        } catch (_: Exception) {}
    }
    private fun unregisterScreenReceiver() {
        if (!screenReceiverRegistered) return
        try { context.unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        screenReceiverRegistered = false
    }

    @SuppressLint("MissingPermission")
    private fun restartScan() {
        if (!running) return
        // Scan restarts within 8 s of the last start are skipped. This covers both screen-on and
        // keep-alive.
        if (System.currentTimeMillis() - lastScanStart < 8_000) return
        try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        startScanning()
    }

    /** Si el advertising se cayó (o nunca arrancó), reintentamos para seguir siendo descubiertos. */
    private fun reassertAdvertising() {
        if (!running || advertiser == null || advertising) return
        startAdvertising()
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = maybeConnect(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) { results.forEach { maybeConnect(it) } }
        override fun onScanFailed(errorCode: Int) { listener.onLog("Escaneo falló (código $errorCode)") }
    }

    @SuppressLint("MissingPermission")
    private fun maybeConnect(result: ScanResult) {
        if (!running) return
        val device = result.device ?: return
        val addr = device.address ?: return
        if (clientLinks.containsKey(addr) || attempting.contains(addr)) return
        // At most 4 outgoing links, counting reserved addresses whose link is not up yet. Incoming
        // subscribers on the server are not limited here.
        if (synchronized(attempting) { (attempting + clientLinks.keys).size } >= 4) return // tope conservador de conexiones salientes
        // Backoff: si falló hace poco, esperar antes de reintentar.
        val last = recentFail[addr]
        // After onCleared, the same address is ignored for 10 s.
        if (last != null && System.currentTimeMillis() - last < 10_000) return
        // Reserved before the post, so scan results that arrive before the link exists do not
        // start a second connection to the same address.
        attempting.add(addr)
        handler.post {
            // stop() may have run since the address was reserved; then no link is opened.
            if (!running) { attempting.remove(addr); return@post }
            val link = ClientLink(
                context, device, onBytes = ::onLinkBytes,
                onReady = { attempting.remove(addr); updatePeers(); kickAnnounce(); listener.onLog("Conectado a un vecino") },
                onCleared = { attempting.remove(addr); clientLinks.remove(addr); recentFail[addr] = System.currentTimeMillis(); updatePeers() } // backoff antes de reintentar
            )
            // Stored before connect, so onCleared can always remove this entry.
            clientLinks[addr] = link
            link.connect()
        }
    }

    // --- Forwarding (común al cliente y al servidor) ---

    private fun onLinkBytes(linkId: String, bytes: ByteArray) {
        // Duplicates are dropped before the signature check, so each msgId is handled and
        // forwarded at most once while it stays in the 2048-entry window.
        val packet = Packet.decode(bytes) ?: return
        if (isSeen(packet.msgId)) return // loop guard
        if (!packet.verify()) { listener.onLog("Paquete con firma inválida descartado"); return }
        // Marked only after verify, so a forged copy cannot block the signed packet with its id.
        // markSeen checks and marks under one lock, so of two copies arriving together only one
        // goes on.
        if (!markSeen(packet.msgId)) return
        listener.onPacket(packet, linkId) // la app decide si era para nosotros
        // A packet arriving with ttl 1 is delivered but not forwarded. With ttl 3 it goes out with
        // 2, the next hop sends 1, and the hop after that stops.
        if (packet.ttl > 1) { // multi-salto
            packet.ttl -= 1
            // The packet is not sent back over the link it arrived on. Other nodes drop their
            // echoes through the seen set.
            dispatch(packet.encode(), exceptLinkId = linkId)
        }
    }

    private fun dispatch(bytes: ByteArray, exceptLinkId: String?) {
        clientLinks.forEach { (_, link) ->
            if (link.ready && link.linkId != exceptLinkId) link.send(bytes)
        }
        server?.let { srv ->
            srv.subscriberLinkIds().forEach { id -> if (id != exceptLinkId) srv.sendTo(id, bytes) }
        }
        extra?.dispatch(bytes, exceptLinkId) // cruza a otro medio
    }

    // --- Anuncios periódicos ---

    private fun scheduleAnnounce() {
        if (!running) return
        sendAnnounce()
        // This reschedules itself every 20 s. It ends at the first run after running turns false.
        handler.postDelayed({ scheduleAnnounce() }, 20_000)
    }

    private fun sendAnnounce() {
        val builder = announceBuilder ?: return
        val payload = builder() ?: return
        broadcast(Packet.create(identity, Packet.TYPE_ANNOUNCE, payload))
    }

    /**
     * Sync oportunista: al conectar un peer adelantamos el anuncio en vez de esperar
     * al reloj de 20 s.
     */
    private fun kickAnnounce() {
        // This can be called before start() has created the handler, so the handler is checked
        // first.
        if (!running || !::handler.isInitialized) return
        val now = System.currentTimeMillis()
        // With several peers connecting within 2.5 s, only one early announce is sent.
        if (now - lastKick < 2_500) return // throttle: varios peers se conectan a la vez
        lastKick = now
        // The short delay lets the new link finish setting up before the announce goes out.
        handler.postDelayed({ if (running) sendAnnounce() }, 500)
    }

    private fun updatePeers() = listener.onPeersChanged(getPeerCount())

    // --- dedup ---
    private fun isSeen(id: Long): Boolean = synchronized(this) { seen.containsKey(id) }
    /**
     * Locked on this because bytes arrive from server callbacks, client links and the extra
     * transport, possibly on different threads. Returns false when the id was already seen.
     */
    private fun markSeen(id: Long): Boolean = synchronized(this) { seen.put(id, true) == null }
}

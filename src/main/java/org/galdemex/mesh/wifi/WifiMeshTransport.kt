package org.galdemex.mesh.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import org.galdemex.mesh.ble.MeshManager

/**
 * Enlace de largo alcance por WiFi Directo (P2P, sin router/internet).
 *
 * Descubre pares por DNS-SD y enruta el MISMO protocolo mesh via
 * [MeshManager.ExtraTransport].
 */
class WifiMeshTransport(
    context: Context,
    private val mesh: MeshManager,
    private val onLog: (String) -> Unit,
) : MeshManager.ExtraTransport {

    private val appCtx = context.applicationContext
    private val manager = appCtx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var worker: HandlerThread? = null
    private lateinit var handler: Handler
    private val main = Handler(Looper.getMainLooper())

    private class Link(val id: String, val socket: Socket, val out: DataOutputStream)

    private val links = ConcurrentHashMap<String, Link>()
    private val attempting: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var serverSocket: ServerSocket? = null
    @Volatile private var enabled = false
    @Volatile private var inGroup = false
    @Volatile private var thisAddr: String? = null
    private var registered = false

    val available: Boolean get() = manager != null
    override fun linkCount() = links.size

    override fun dispatch(bytes: ByteArray, exceptLinkId: String?) {
        for ((id, link) in links) {
            if (id == exceptLinkId) continue
            try {
                // Each frame is a 4-byte big-endian length and then the payload. Locking on the
                // stream keeps two concurrent dispatches from interleaving their frames. A failed
                // write drops that link.
                synchronized(link.out) { link.out.writeInt(bytes.size); link.out.write(bytes); link.out.flush() }
            } catch (_: Exception) { dropLink(link) }
        }
    }

    fun enable(): Boolean {
        val m = manager
        if (m == null) { onLog("Este teléfono no tiene WiFi Directo"); return false }
        val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm == null || !wm.isWifiEnabled) { onLog("Enciende el WiFi para el largo alcance"); return false }
        // The hardware and WiFi checks run first, so each call reports them again while WiFi is
        // off.
        if (enabled) return true
        enabled = true
        worker = HandlerThread("galdemex-wifi").apply { start() }
        handler = Handler(worker!!.looper)
        // Channel callbacks and connection info arrive on the main looper.
        channel = m.initialize(appCtx, Looper.getMainLooper(), null)
        registerReceiver()
        setupService()
        scheduleDiscovery()
        onLog("Largo alcance (WiFi) activado")
        return true
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        inGroup = false
        // unregisterReceiver throws for a receiver that is not registered, which the flag
        // prevents.
        try { if (registered) appCtx.unregisterReceiver(receiver) } catch (_: Exception) {}
        registered = false
        val m = manager; val ch = channel
        if (m != null && ch != null) {
            try { m.clearServiceRequests(ch, null) } catch (_: Exception) {}
            try { m.clearLocalServices(ch, null) } catch (_: Exception) {}
            try { m.removeGroup(ch, null) } catch (_: Exception) {}
            // Each enable makes a new channel, so this one is closed (Channel.close needs API 27).
            if (Build.VERSION.SDK_INT >= 27) try { ch.close() } catch (_: Exception) {}
        }
        channel = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        for (l in links.values) try { l.socket.close() } catch (_: Exception) {}
        links.clear(); attempting.clear()
        worker?.quitSafely()
        mesh.notifyPeersChanged()
    }

    // ---- registro / descubrimiento (DNS-SD) ----

    @SuppressLint("MissingPermission")
    private fun setupService() {
        val m = manager ?: return
        val ch = channel ?: return
        // Anunciarse a la red de largo alcance.
        try {
            val info = WifiP2pDnsSdServiceInfo.newInstance(INSTANCE, SERVICE_TYPE, mapOf("v" to "1"))
            m.addLocalService(ch, info, null)
        } catch (e: Exception) {
            onLog("No se pudo anunciar el servicio WiFi")
        }
        m.setDnsSdResponseListeners(ch,
            { instance, _, dev ->
                if (instance.equals(INSTANCE, ignoreCase = true)) maybeConnect(dev)
            }, { _, _, _ -> })
        try { m.addServiceRequest(ch, WifiP2pDnsSdServiceRequest.newInstance(), null) } catch (_: Exception) {}
    }

    @SuppressLint("MissingPermission")
    private fun scheduleDiscovery() {
        if (!enabled) return
        val m = manager; val ch = channel
        // Each round outside a group forgets earlier attempts, so a peer that never accepted the
        // invitation is tried again when it is found anew.
        if (!inGroup) attempting.clear()
        if (m != null && ch != null && !inGroup) try { m.discoverServices(ch, null) } catch (_: Exception) {}
        // Runs every 25 s for as long as the transport is enabled. While in a group it only
        // reschedules, and discovery resumes once inGroup goes false.
        handler.postDelayed({ scheduleDiscovery() }, 25_000L) // re-descubrir = reconectar
    }

    /** Conecta sólo el lado con mayor deviceAddress: un grupo/conexión por par. */
    @SuppressLint("MissingPermission")
    private fun maybeConnect(dev: WifiP2pDevice) {
        if (!enabled || inGroup) return
        val addr = dev.deviceAddress ?: return
        val mine = thisAddr
        // Sin thisAddr conocido se intenta igual; con él, sólo inicia el lado mayor.
        if (mine != null && mine.compareTo(addr) <= 0) return
        if (attempting.contains(addr) || links.containsKey("w:$addr")) return
        val m = manager ?: return
        val ch = channel ?: return
        // The address stays marked until connect fails, a group forms or the next discovery round,
        // which stops repeated connects to the same device.
        attempting.add(addr)
        val cfg = WifiP2pConfig().apply { deviceAddress = addr; wps.setup = WpsInfo.PBC }
        try {
            m.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {}
                override fun onFailure(reason: Int) { attempting.remove(addr) }
            })
        } catch (e: Exception) { attempting.remove(addr) }
    }

    private fun registerReceiver() {
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(appCtx, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val d = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    thisAddr = d?.deviceAddress
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> requestConn()
                // PEERS_CHANGED / STATE_CHANGED: el ciclo de re-descubrimiento reintenta.
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestConn() {
        val m = manager ?: return
        val ch = channel ?: return
        try { m.requestConnectionInfo(ch) { info -> onConn(info) } } catch (_: Exception) {}
    }

    private fun onConn(info: WifiP2pInfo) {
        if (!enabled) return
        // When the group is lost, inGroup is cleared so maybeConnect and discovery work again.
        if (!info.groupFormed) { inGroup = false; return }
        inGroup = true
        // Once a group is formed, pending attempts are cleared so later reconnections aren't
        // blocked.
        attempting.clear()
        if (info.isGroupOwner) startServer() else startClient(info)
    }

    private fun startServer() {
        if (serverSocket != null) return
        Thread {
            try {
                val ss = ServerSocket()
                ss.reuseAddress = true
                ss.bind(InetSocketAddress(PORT))
                // This is assigned only after bind succeeds. Closing it in disable makes accept
                // throw, which ends this thread.
                serverSocket = ss
                while (enabled && !ss.isClosed) {
                    val s = ss.accept()
                    // Id por IP del cliente; si no la hay, el hash del socket.
                    val id = "w:" + (s.inetAddress?.hostAddress ?: s.hashCode())
                    addLink(id, s)
                }
            } catch (_: Exception) { /* cerrado al desactivar */ }
        }.start()
    }

    private fun startClient(info: WifiP2pInfo) {
        val owner = info.groupOwnerAddress ?: return
        // The group owner always gets the fixed id "w:go", so a client keeps at most one link to
        // it.
        if (links.containsKey("w:go")) return
        Thread {
            // Worst case is 12 × (8 s timeout + 0.7 s pause), about 104 s, before the client gives
            // up. It stops early once disabled.
            for (i in 0 until 12) { // hasta 12 intentos
                if (!enabled) return@Thread
                val s = Socket()
                try {
                    // Binding to null picks an ephemeral local port.
                    s.bind(null)
                    s.connect(InetSocketAddress(owner, PORT), 8_000)
                    addLink("w:go", s)
                    return@Thread
                } catch (_: Exception) {
                    // A failed try's socket is closed before the next one.
                    try { s.close() } catch (_: Exception) {}
                    try { Thread.sleep(700) } catch (_: InterruptedException) { return@Thread }
                }
            }
        }.start()
    }

    private fun addLink(id: String, socket: Socket) {
        val link = Link(id, socket, DataOutputStream(BufferedOutputStream(socket.getOutputStream())))
        // A link already under this id (a second connect thread, or a client that reconnected)
        // is replaced and closed, so its socket does not leak.
        links.put(id, link)?.let { try { it.socket.close() } catch (_: Exception) {} }
        mesh.notifyPeersChanged()
        onLog("Enlace WiFi de largo alcance establecido")
        Thread { readLoop(link) }.start()
    }

    private fun readLoop(link: Link) {
        try {
            val input = DataInputStream(BufferedInputStream(link.socket.getInputStream()))
            while (enabled && !link.socket.isClosed) {
                val len = input.readInt()
                // A length of zero or less, or over MAX_FRAME (65536 bytes), ends the loop, and
                // the finally block drops the link.
                if (len <= 0 || len > MAX_FRAME) break
                val bytes = ByteArray(len); input.readFully(bytes)
                mesh.ingestExternal(link.id, bytes)
            }
        } catch (_: Exception) { /* link cerrado */ } finally { dropLink(link) }
    }

    private fun dropLink(l: Link) {
        // Only this very link is removed, so the socket close and the peer notification happen at
        // most once per link, even when a write failure and readLoop both drop it, and the read
        // loop of a replaced link never drops the link that took its id.
        if (!links.remove(l.id, l)) return
        try { l.socket.close() } catch (_: Exception) {}
        mesh.notifyPeersChanged()
    }

    companion object {
        private const val PORT = 8989
        private const val INSTANCE = "galdemex"
        private const val SERVICE_TYPE = "_galdemex._tcp"
        private const val MAX_FRAME = 64 * 1024
    }
}

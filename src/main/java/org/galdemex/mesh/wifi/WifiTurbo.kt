/*
 * Runs a one-file Wi-Fi Direct transfer between two phones and reports progress through Events.
 * startSend stores the file and starts peer discovery, and the caller then picks a peer for
 * connectTo. startReceive replaces any existing group with a new one. When the system broadcasts a
 * formed connection, onConn opens one TCP socket on a background thread: the group owner listens
 * and the other side connects. The stored role then chooses between doSend and doReceive. register
 * must run first, because every P2P call needs the channel it creates.
 */
package org.galdemex.mesh.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.galdemex.mesh.R

/**
 * TURBO mode: Wi-Fi Direct (P2P) file transfer.
 *
 * On-demand model (no always-on group):
 *  - SENDER:   discoverPeers() → connectTo() a chosen device → sends the file.
 *  - RECEIVER: createGroup() → waits for the sender to connect, then receives the file.
 *
 * The role is fixed by whether startSend() or startReceive() was called.
 */
class WifiTurbo(
    private val context: Context,
    private val events: Events,
) {
    /**
     * Callbacks that go through post() run on the main looper. The error calls in connectTo,
     * startReceive and createGroup run on the caller's thread.
     */
    interface Events {
        fun onPeers(devices: List<WifiP2pDevice>)
        fun onStatus(msg: String)
        fun onProgress(done: Long, total: Long)
        /** incoming=true => received file, path points to the saved file. */
        fun onDone(incoming: Boolean, name: String, path: String?)
        fun onError(msg: String)
    }

    /**
     * doSend calls open once per send, and the returned stream is closed when pumping ends.
     */
    class OutgoingFile(val name: String, val size: Long, val open: () -> InputStream)

    private val main = Handler(Looper.getMainLooper())
    private val manager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Created by register and cleared by unregister; while it is null, every P2P method returns
     * early or reports an error.
     */
    private var channel: WifiP2pManager.Channel? = null

    private var registered = false
    private var role = Role.IDLE
    private var outgoing: OutgoingFile? = null
    /**
     * Set on the main looper by onConn and cleared by the transfer thread, so a repeated
     * CONNECTION_CHANGED broadcast cannot start a second transfer.
     */
    @Volatile private var transferring = false
    private var serverSocket: ServerSocket? = null

    private enum class Role { IDLE, SENDER, RECEIVER }

    /**
     * False when the device has no Wi-Fi P2P service; all operations then become no-ops or errors.
     */
    val available: Boolean get() = manager != null

    /**
     * Only peer and connection changes are acted on; the state and this-device actions are
     * registered but ignored here.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> requestPeers()
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> requestConnInfo()
            }
        }
    }

    fun register() {
        val m = manager ?: return
        if (registered) return
        // The channel's callbacks run on the main looper, so requestConnectionInfo delivers onConn
        // on the main thread.
        channel = m.initialize(context, Looper.getMainLooper(), null)
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(context, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
    }

    fun unregister() {
        if (!registered) return
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        registered = false
        // Runs before the channel is nulled, because removeGroup needs the channel.
        cleanupGroup()
        // register() makes a new channel each time, so this one is closed (Channel.close needs
        // API 27).
        channel?.let { if (Build.VERSION.SDK_INT >= 27) try { it.close() } catch (_: Exception) {} }
        channel = null
        try { serverSocket?.close() } catch (_: Exception) {}
    }

    // ---------------- SENDER ----------------
    fun startSend(file: OutgoingFile) {
        // The role is read later on the transfer thread to choose whether to send or receive over
        // the socket.
        role = Role.SENDER
        outgoing = file
        events.onStatus(context.getString(R.string.turbo_searching))
        discover()
    }

    fun connectTo(device: WifiP2pDevice) {
        val m = manager ?: run { events.onError(context.getString(R.string.turbo_wifi_unavailable)); return }
        val ch = channel ?: run { events.onError(context.getString(R.string.turbo_wifi_unavailable)); return }
        events.onStatus(context.getString(R.string.turbo_connecting, deviceName(device)))
        // PBC (push-button) WPS setup means no PIN is exchanged; the peer is addressed only by its
        // MAC.
        val cfg = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
        }
        try {
            m.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {} // esperamos CONNECTION_CHANGED
                override fun onFailure(reason: Int) =
                    post { events.onError(context.getString(R.string.turbo_connect_failed, reason)) }
            })
        } catch (e: SecurityException) { events.onError(context.getString(R.string.turbo_perm)) }
    }

    // ---------------- RECEIVER ----------------
    fun startReceive() {
        val m = manager ?: run { events.onError(context.getString(R.string.turbo_wifi_unavailable)); return }
        val ch = channel ?: run { events.onError(context.getString(R.string.turbo_wifi_unavailable)); return }
        role = Role.RECEIVER
        events.onStatus(context.getString(R.string.turbo_preparing))
        // Limpia cualquier grupo previo y crea uno nuevo donde el emisor se une.
        m.removeGroup(ch, object : WifiP2pManager.ActionListener {
            // createGroup runs whether or not the removal succeeded, so a stale group never blocks
            // a new one.
            override fun onSuccess() = createGroup()
            override fun onFailure(reason: Int) = createGroup() // no había grupo; seguimos
        })
    }

    private fun createGroup() {
        val m = manager ?: return
        val ch = channel ?: return
        try {
            m.createGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = post { events.onStatus(context.getString(R.string.turbo_ready)) }
                override fun onFailure(reason: Int) =
                    post { events.onError(context.getString(R.string.turbo_group_failed, reason)) }
            })
        } catch (e: SecurityException) { events.onError(context.getString(R.string.turbo_perm)) }
    }

    // ---------------- discovery ----------------
    private fun discover() {
        // A successful call only starts scanning; found devices arrive later through
        // PEERS_CHANGED, then requestPeers, then onPeers.
        val m = manager ?: return
        val ch = channel ?: return
        try {
            m.discoverPeers(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {}
                override fun onFailure(reason: Int) =
                    post { events.onError(context.getString(R.string.turbo_search_failed, reason)) }
            })
        } catch (e: SecurityException) {
            events.onError(context.getString(R.string.turbo_perm_loc))
        }
    }

    private fun requestPeers() {
        val m = manager ?: return
        val ch = channel ?: return
        try {
            // Each delivery sends the full current list, not only the changes, so onPeers can
            // replace its previous list.
            m.requestPeers(ch) { list: WifiP2pDeviceList ->
                post { events.onPeers(list.deviceList.toList()) }
            }
        } catch (_: SecurityException) {}
    }

    // ---------------- connection established → transfer ----------------
    private fun requestConnInfo() {
        val m = manager ?: return
        val ch = channel ?: return
        try {
            // This call fires on every connection change, including disconnects; onConn filters
            // out those cases.
            m.requestConnectionInfo(ch) { info -> onConn(info) }
        } catch (_: SecurityException) {}
    }

    private fun onConn(info: WifiP2pInfo) {
        if (!info.groupFormed || transferring) return
        transferring = true
        Thread {
            try {
                // Which side accepts depends on P2P group ownership, not on the role, so a sender
                // may be the listener and the receiver the connector.
                val socket: Socket? = if (info.isGroupOwner) acceptSocket() else connectSocket(info)
                if (socket == null) {
                    post { events.onError(context.getString(R.string.turbo_no_conn)) }
                } else {
                    socket.use {
                        // use closes the socket even when doSend or doReceive throws.
                        if (role == Role.SENDER) doSend(it) else doReceive(it)
                    }
                }
            } catch (e: Exception) {
                // Timeouts, I/O failures and the EOFException from doReceive all end here as one
                // error event.
                post { events.onError(context.getString(R.string.turbo_interrupted, e.message ?: "error")) }
            } finally {
                transferring = false
                // Closing the listener frees TransferProtocol.PORT, so the next acceptSocket() can
                // bind it again.
                try { serverSocket?.close() } catch (_: Exception) {}
            }
        }.start()
    }

    private fun acceptSocket(): Socket {
        post { events.onStatus(context.getString(R.string.turbo_transferring)) }
        // reuseAddress is set before bind so the fixed port can be bound again right after a
        // previous listener closed.
        val ss = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(TransferProtocol.PORT))
            soTimeout = 60_000
        }
        serverSocket = ss
        // Blocks for at most 60 s because of soTimeout, then throws SocketTimeoutException, which
        // onConn reports.
        return ss.accept()
    }

    private fun connectSocket(info: WifiP2pInfo): Socket? {
        // Without a group owner address there is nothing to connect to; onConn turns null into the
        // no-connection error.
        val host: InetAddress = info.groupOwnerAddress ?: return null
        post { events.onStatus(context.getString(R.string.turbo_transferring)) }
        // El dueño/servidor puede tardar un instante en abrir el socket; reintenta.
        for (attempt in 0 until 12) {
            val s = Socket()
            try {
                // Binding to null picks an ephemeral local port before the connect.
                s.bind(null)
                s.connect(InetSocketAddress(host, TransferProtocol.PORT), 8000)
                return s
            } catch (_: Exception) {
                // A failed try's socket is closed before the next one.
                try { s.close() } catch (_: Exception) {}
                // With 12 tries, an 8 s connect timeout and a 600 ms pause, giving up can take up
                // to about 12 × 8.6 = 103 s.
                Thread.sleep(600)
            }
        }
        return null
    }

    private fun doSend(socket: Socket) {
        // If no file was stored, the socket is closed without writing anything.
        val f = outgoing ?: return
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        // The header carries the name and declared size ahead of the raw bytes; size must match
        // what open() yields for the receiver's length check to pass.
        TransferProtocol.writeHeader(out, f.name, f.size)
        f.open().use { fin ->
            TransferProtocol.pump(BufferedInputStream(fin), out, f.size) { done ->
                post { events.onProgress(done, f.size) }
            }
        }
        // flush pushes the buffered tail before socket.use closes the socket.
        out.flush()
        post { events.onDone(false, f.name, null) }
    }

    private fun doReceive(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        // null means the header could not be parsed, and nothing is written to disk.
        val hdr = TransferProtocol.readHeader(input)
        if (hdr == null) {
            post { events.onError(context.getString(R.string.turbo_bad_file)) }
            return
        }
        // Files go into an app-specific external folder, which mkdirs creates on first use.
        val dir = File(context.getExternalFilesDir(null), "recibidos").apply { mkdirs() }
        // Only the last path segment of the peer-supplied name is used, so the file stays inside dir.
        val target = uniqueFile(dir, File(hdr.name).name)
        // A stream that breaks or ends before the announced size leaves no partial file behind.
        val copied = try {
            BufferedOutputStream(FileOutputStream(target)).use { fos ->
                TransferProtocol.pump(input, fos, hdr.size) { done ->
                    post { events.onProgress(done, hdr.size) }
                }
            }
        } catch (e: Exception) { target.delete(); throw e }
        // Only a non-negative announced size is compared with the copied count; for example, 900
        // bytes copied of 1000 announced deletes the file and fails the transfer.
        if (hdr.size >= 0 && copied < hdr.size) { target.delete(); throw EOFException() }
        post { events.onDone(true, hdr.name, target.absolutePath) }
    }

    /**
     * With "a.jpg" taken, this tries "a (1).jpg", then "a (2).jpg", and so on until a free name is
     * found.
     */
    private fun uniqueFile(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        // dot > 0 keeps a leading-dot name such as ".cfg" whole, giving ".cfg (1)" instead of "
        // (1).cfg".
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 1
        while (f.exists()) { f = File(dir, "$base ($i)$ext"); i++ }
        return f
    }

    private fun cleanupGroup() {
        val m = manager ?: return
        val ch = channel ?: return
        // A null listener ignores the outcome; this is best-effort teardown during unregister.
        try { m.removeGroup(ch, null) } catch (_: Exception) {}
    }

    /**
     * Falls back from a blank device name to the MAC address, then to a generic label.
     */
    private fun deviceName(d: WifiP2pDevice) =
        d.deviceName?.takeIf { it.isNotBlank() } ?: d.deviceAddress ?: context.getString(R.string.turbo_phone)

    /**
     * Moves events from P2P and socket threads to the main looper, where UI callbacks are
     * expected.
     */
    private fun post(block: () -> Unit) { main.post(block) }
}

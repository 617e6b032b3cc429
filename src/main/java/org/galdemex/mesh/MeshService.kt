/*
 * Keeps the BLE mesh running as a foreground service and routes its packets. Announce, public,
 * direct and ack packets go to ChatRepository, and every other type goes to SiteRepository, whose
 * returned packets are broadcast again. onCreate initialises both repositories before any start
 * command arrives. ensureMeshStarted then builds the MeshManager once, binds both repositories'
 * senders to its broadcast and schedules three self-repeating tasks on a main-thread handler. The
 * long-range Wi-Fi setting is saved in private preferences and applied again after every
 * successful start.
 */
package org.galdemex.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.galdemex.mesh.ble.MeshManager
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.galdemex.mesh.web.SiteRepository
import org.galdemex.mesh.wifi.WifiMeshTransport

/**
 * Servicio en primer plano (con su notificación) que mantiene la malla viva.
 * Posee el [MeshManager] (BLE); la UI se conecta vía [ChatRepository].
 */
class MeshService : Service(), MeshManager.Listener {

    /**
     * Null until a successful start and again after a failed one. ensureMeshStarted relies on this
     * to build the manager only once.
     */
    private var mesh: MeshManager? = null
    /**
     * Set only while long range is on and enable() succeeded.
     */
    private var wifi: WifiMeshTransport? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before onStartCommand, so ChatRepository.identity is normally already set when
        // ensureMeshStarted reads it.
        val id = Identity.loadOrCreate(this)
        ChatRepository.init(this, id)
        SiteRepository.init(this, id)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Wi-Fi is switched off before stopping. START_NOT_STICKY keeps the system from recreating
        // the service after this stop.
        if (intent?.action == ACTION_STOP) { applyLongRange(false); stopSelf(); return START_NOT_STICKY }
        // Every command except stop goes through startForeground. start and setLongRange send
        // their intents with startForegroundService on API 26+.
        startForegroundSafe()
        ensureMeshStarted()
        // El toggle de Larga Distancia llega como intent.
        if (intent?.action == ACTION_LONGRANGE) {
            val on = intent.getBooleanExtra(EXTRA_ON, false)
            prefs().edit().putBoolean(KEY_LONGRANGE, on).apply()
            applyLongRange(on)
        }
        return START_STICKY // Android lo revive si el sistema lo mata
    }

    private fun ensureMeshStarted() {
        if (mesh != null) return  // ya corriendo
        val id = ChatRepository.identity ?: Identity.loadOrCreate(this)
        val m = MeshManager(applicationContext, id, this)
        // Anuncio con la clave pública de acuerdo y el apodo actual.
        m.announceBuilder = { AppProtocol.buildAnnounce(id.agreePublicKey, ChatRepository.nickname) }
        ChatRepository.bindSender { m.broadcast(it) }
        SiteRepository.bindSender { m.broadcast(it) }
        // The field is set before start() so applyLongRange below finds it. A failed start clears
        // it, so the next command tries again.
        mesh = m
        val started = m.start()
        ChatRepository.setRunning(started)
        if (!started) { mesh = null; onLog("No se pudo iniciar (¿Bluetooth apagado o sin permisos?)") }
        if (started) {
            // The first runs come after 30 s, 45 s and 15 s. Each task then schedules itself again
            // every 150 s, 100 s and 15 s.
            siteHandler.postDelayed(siteIndexTask, 30_000)
            siteHandler.postDelayed(refloodTask, 45_000)
            siteHandler.postDelayed(peersTick, 15_000)
            // Restaurar Larga Distancia si la usuaria la dejó encendida.
            if (prefs().getBoolean(KEY_LONGRANGE, false)) applyLongRange(true)
        }
    }

    /** Enciende/apaga el transporte Wi-Fi extra de la malla. */
    private fun applyLongRange(on: Boolean) {
        val m = mesh
        if (on && m != null) {
            // An existing transport is reused. It is only created when none is held.
            if (wifi == null) wifi = WifiMeshTransport(applicationContext, m) { onLog(it) }
            val ok = wifi?.enable() ?: false
            if (ok) { m.setExtraTransport(wifi); ChatRepository.setLongRange(true) }
            else { m.setExtraTransport(null); wifi?.disable(); wifi = null; ChatRepository.setLongRange(false) }
        } else {
            // Also taken when long range is requested while mesh is null.
            m?.setExtraTransport(null)
            wifi?.disable(); wifi = null
            ChatRepository.setLongRange(false)
        }
        // The notification text depends on ChatRepository.longRangeOn, which was just updated.
        updateNotification()
    }

    override fun onDestroy() {
        // The tasks keep posting themselves, so they must be removed here or they would go on
        // running on the main looper.
        siteHandler.removeCallbacks(siteIndexTask)
        siteHandler.removeCallbacks(refloodTask)
        siteHandler.removeCallbacks(peersTick)
        wifi?.disable(); wifi = null
        mesh?.setExtraTransport(null); mesh?.stop(); mesh = null
        ChatRepository.setRunning(false)
        ChatRepository.setLongRange(false)
        super.onDestroy()
    }

    private fun prefs(): SharedPreferences =
        getSharedPreferences("galdemex_svc", Context.MODE_PRIVATE)

    // --- MeshManager.Listener
    // Refresca el estado en línea de los peers cada 15 s.
    private val peersTick = object : Runnable {
        // Reschedules itself unconditionally, even when mesh is null.
        override fun run() { ChatRepository.refreshOnline(); siteHandler.postDelayed(this, 15_000) }
    }
    override fun onPacket(packet: Packet, fromLinkId: String) {
        // Tipos 0..3 son del chat; el resto va al repositorio de sitios.
        if (packet.type == Packet.TYPE_ANNOUNCE || packet.type == Packet.TYPE_PUBLIC ||
            packet.type == Packet.TYPE_DIRECT || packet.type == Packet.TYPE_ACK
        ) ChatRepository.ingest(packet)
        else {
            // Lo que devuelve el repositorio se reenvía a la malla.
            val toSend = SiteRepository.ingest(packet)
            // Replies are dropped when no mesh is running.
            if (toSend.isNotEmpty()) for (x in toSend) mesh?.broadcast(x)
        }
    }
    /**
     * All three periodic tasks run on the main thread through this handler.
     */
    private val siteHandler = Handler(Looper.getMainLooper())
    /** Reemite el índice de sitios propios cada 2.5 min. */
    private val siteIndexTask = object : Runnable {
        override fun run() {
            mesh?.let { m -> SiteRepository.buildIndexPacket()?.let { m.broadcast(it) } }
            siteHandler.postDelayed(this, 150_000)
        }
    }
    /** Re-flood cada 100 s. */
    private val refloodTask = object : Runnable {
        override fun run() {
            if (mesh != null) ChatRepository.reflood()
            siteHandler.postDelayed(this, 100_000)
        }
    }

    /**
     * Stores the count from the manager and rebuilds the notification.
     */
    override fun onPeersChanged(count: Int) { ChatRepository.setPeerCount(count); updateNotification() }
    /**
     * Log lines from the manager, the Wi-Fi transport and the start failure all end here and are
     * discarded.
     */
    override fun onLog(msg: String) { /* no-op */ }

    private fun startForegroundSafe() {
        val n = buildNotification()
        // From API 29, the service is declared as connected-device type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun updateNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // Fixed request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
        // rebuild.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val peers = ChatRepository.onlineCount()
        // With 2 peers online this is the notif_connected plural for 2. With 0 it is
        // notif_searching.
        val text = if (peers > 0) resources.getQuantityString(R.plurals.notif_connected, peers, peers)
        else getString(R.string.notif_searching)
        val full = if (ChatRepository.longRangeOn) text + getString(R.string.longrange_suffix) else text
        // From API 26, the builder must name the channel that createChannel registered.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID)
        else Notification.Builder(this)
        return b.setContentTitle(getString(R.string.notif_active))
            .setContentText(full)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun createChannel() {
        // On older versions no channel exists and none is needed.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.channel_mesh), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.channel_mesh_desc) }
            )
        }
    }

    /**
     * Not bindable. The UI reaches the service's state only through ChatRepository.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "galdemex_mesh"
        private const val NOTIF_ID = 1
        const val ACTION_STOP = "org.galdemex.mesh.STOP"
        const val ACTION_LONGRANGE = "org.galdemex.mesh.LONGRANGE"
        const val EXTRA_ON = "on"
        /**
         * Kept in the "galdemex_svc" preferences, the name used by both prefs() and isLongRangeOn.
         */
        private const val KEY_LONGRANGE = "longrange"

        /** Arranca el servicio (e inicia la malla si aún no corría). */
        fun start(ctx: Context) {
            val i = Intent(ctx, MeshService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            val i = Intent(ctx, MeshService::class.java).apply { action = ACTION_STOP }
            // Uses plain startService, so onStartCommand handles ACTION_STOP without calling
            // startForeground.
            ctx.startService(i)
        }

        /** Enciende/apaga la opción "Larga Distancia" (Wi-Fi). */
        fun setLongRange(ctx: Context, on: Boolean) {
            val i = Intent(ctx, MeshService::class.java).apply {
                action = ACTION_LONGRANGE; putExtra(EXTRA_ON, on)
            }
            // If the service is not running, this starts it, and the mesh with it, before applying
            // the toggle.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** Si la opción persistió encendida. */
        fun isLongRangeOn(ctx: Context): Boolean =
            ctx.getSharedPreferences("galdemex_svc", Context.MODE_PRIVATE).getBoolean(KEY_LONGRANGE, false)
    }
}

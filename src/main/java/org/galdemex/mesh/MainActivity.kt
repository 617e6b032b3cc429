/*
 * Runs the home screen. It makes sure the identity and both repositories exist, shows the public
 * chat held by ChatRepository, and starts MeshService once permissions and Bluetooth allow it.
 * Between onStart and onStop the activity is a ChatRepository observer, and its callbacks re-read
 * the repository on the UI thread instead of relying on their arguments. Activation is a chain:
 * activate asks for missing permissions, then onRequestPermissionsResult and onActivityResult both
 * lead back to startMesh, and only startMesh calls MeshService.start. A long press on the status
 * pill toggles long range after checking Wi-Fi state and permission.
 */
package org.galdemex.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.File
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.ChatMessage
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.databinding.ActivityMainBinding
import org.galdemex.mesh.ui.DirectCompose
import org.galdemex.mesh.ui.MessageAdapter
import org.galdemex.mesh.web.SiteRepository

/** Inicio: activa la malla, muestra el chat público y abre las demás pantallas. */
class MainActivity : AppCompatActivity(), ChatRepository.Observer {

    /**
     * Set in onCreate, and every other method reads it, so none of them may run before onCreate.
     */
    private lateinit var b: ActivityMainBinding
    private val adapter = MessageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Repositorios listos antes de que corra el servicio, para mostrar el historial.
        val identity = ChatRepository.identity
            ?: Identity.loadOrCreate(this).also { ChatRepository.init(this, it) }
        // SiteRepository.init runs only while myShortHexId() returns empty, and it gets the same
        // identity as ChatRepository.
        if (SiteRepository.myShortHexId().isEmpty()) SiteRepository.init(this, identity)
        if (intent.getBooleanExtra(EXTRA_DEMO, false)) {
            ChatRepository.seedDemo(); SiteRepository.seedDemo()
        }

        // Lo más nuevo abajo.
        b.recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.recycler.adapter = adapter
        // Only messages from others offer the mute dialog; a long press on one's own message does
        // nothing.
        adapter.onLongPress = { m -> if (!m.mine) offerMute(m) }

        b.btnActivate.setOnClickListener { activate() }
        b.btnSend.setOnClickListener { sendInput() }
        b.statusPill.setOnClickListener { startActivity(Intent(this, MeshMapActivity::class.java)) }
        // Returning true consumes the long press, so the click listener that opens the map does
        // not also fire.
        b.statusPill.setOnLongClickListener { toggleLongRange(); true }
        b.btnPeers.setOnClickListener { choosePeer() }
        b.btnMe.setOnClickListener { editName() }
        b.btnWeb.setOnClickListener { startActivity(Intent(this, WebActivity::class.java)) }
        b.btnFiles.setOnClickListener { startActivity(Intent(this, TransferActivity::class.java)) }
        b.btnShare.setOnClickListener { shareApp() }
        b.btnShare2.setOnClickListener { shareApp() }
    }

    override fun onStart() {
        super.onStart()
        // Registration pairs with the unregister in onStop; the immediate refresh picks up
        // whatever changed while no observer was registered.
        ChatRepository.register(this)
        refreshMessages(); refreshStatus()
    }

    override fun onStop() { ChatRepository.unregister(this); super.onStop() }

    // Con la app a la vista los mensajes se muestran sin notificar.
    override fun onResume() { super.onResume(); ChatRepository.setForeground(true) }
    override fun onPause() { ChatRepository.setForeground(false); super.onPause() }

    override fun onDestroy() { adapter.stopPlayback(); super.onDestroy() }

    /**
     * Callbacks may arrive off the main thread, so view work is posted with runOnUiThread;
     * onStatus ignores its peers and running arguments and re-reads ChatRepository in
     * refreshStatus.
     */
    override fun onChanged() { runOnUiThread { refreshMessages() } }
    override fun onStatus(peers: Int, running: Boolean) { runOnUiThread { refreshStatus() } }

    private fun refreshMessages() {
        val list = ChatRepository.snapshotMessages()
        adapter.submit(list)
        b.emptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // Scrolls to the last index, for example position 6 when the snapshot holds 7 messages, so
        // the newest message stays visible.
        if (list.isNotEmpty()) b.recycler.scrollToPosition(list.size - 1)
    }

    private fun refreshStatus() {
        val running = ChatRepository.running
        b.permPanel.visibility = if (running) View.GONE else View.VISIBLE
        b.chatArea.visibility = if (running) View.VISIBLE else View.GONE
        val n = ChatRepository.onlineCount()
        // Text choice: when stopped, status_off; when running with 0 online peers,
        // status_searching; when running with 3 peers, the status_peers plural for quantity 3 with
        // 3 as its format argument.
        val text = when {
            !running -> getString(R.string.status_off)
            n == 0 -> getString(R.string.status_searching)
            else -> resources.getQuantityString(R.plurals.status_peers, n, n)
        }
        b.statusPill.text = if (ChatRepository.longRangeOn) text + getString(R.string.longrange_suffix) else text
    }

    // ── activar la malla ─────────────────────────────────────────

    private fun missingPermissions(): List<String> {
        // From API 31 the three Bluetooth runtime permissions are checked, and below that fine
        // location; from API 33 notifications are added, so on API 33 four candidates are checked
        // and only the ungranted ones are returned.
        val perms = if (Build.VERSION.SDK_INT >= 31) mutableListOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        ) else mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
        return perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    private fun activate() {
        val missing = missingPermissions()
        if (missing.isEmpty()) startMesh()
        else ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only REQ_PERMS is handled, so the answer to the REQ_WIFI request made in toggleLongRange
        // changes nothing here; long range turns on only with a later long press.
        if (requestCode != REQ_PERMS) return
        // Sin notificaciones la malla funciona igual; sin Bluetooth no.
        if (missingPermissions().any { it != Manifest.permission.POST_NOTIFICATIONS }) toast(R.string.toast_bt_perm)
        else startMesh()
    }

    /**
     * Stops with a toast when the device has no Bluetooth adapter. When Bluetooth is off it asks
     * the system to enable it and returns; onActivityResult calls this method again on RESULT_OK,
     * and that time the enabled check passes.
     */
    private fun startMesh() {
        val bt = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (bt == null) { toast(R.string.toast_no_bt); return }
        if (!bt.isEnabled) {
            try {
                // If launching the enable request throws, the catch tells the user to turn
                // Bluetooth on by hand instead.
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BT)
                toast(R.string.toast_bt_on)
            } catch (e: Exception) { toast(R.string.toast_bt_manual) }
            return
        }
        MeshService.start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_BT && resultCode == RESULT_OK) startMesh()
    }

    // ── chat ─────────────────────────────────────────────────────

    private fun sendInput() {
        val t = b.input.text?.toString().orEmpty()
        // Whitespace-only input is dropped; any other text is sent exactly as typed, without
        // trimming.
        if (t.isBlank()) return
        ChatRepository.sendPublic(t)
        // The field is cleared only after sendPublic returns, so an exception there keeps the
        // typed text.
        b.input.setText("")
    }

    private fun offerMute(m: ChatMessage) {
        // The lock prefix is removed so the dialog label shows the plain sender name.
        val name = m.senderName.removePrefix("🔒 ")
        // The mute state is read once, when the dialog is built; its single item toggles that
        // state for the sender's short hex id.
        val muted = ChatRepository.isMuted(m.senderShortHex)
        val label = getString(if (muted) R.string.unmute_user else R.string.mute_user, name)
        AlertDialog.Builder(this)
            .setItems(arrayOf(label)) { _, _ ->
                if (muted) { ChatRepository.unmuteUser(m.senderShortHex); toast(R.string.unmuted_toast) }
                else { ChatRepository.muteUser(m.senderShortHex); toast(R.string.muted_toast) }
            }
            .show()
    }

    private fun choosePeer() {
        val peers = ChatRepository.onlinePeers()
        if (peers.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.peers_none_title)
                .setMessage(R.string.peers_none_msg)
                .setPositiveButton(R.string.peers_share_app) { _, _ -> shareApp() }
                .setNegativeButton(R.string.close, null)
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_recipient)
            .setItems(peers.map { it.name }.toTypedArray()) { _, i ->
                val p = peers[i]
                // The index i maps back into peers, which has the same order as the item names;
                // the callback passed to DirectCompose shows the dm_sent toast with the peer's
                // name.
                DirectCompose.show(this, p.shortHex, p.name) { toast(getString(R.string.dm_sent, p.name)) }
            }
            .show()
    }

    private fun editName() {
        val input = EditText(this).apply {
            setText(ChatRepository.nickname)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.txt))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.me_title)
            .setMessage(R.string.me_msg)
            .setView(input)
            .setPositiveButton(R.string.me_save) { _, _ ->
                ChatRepository.setNickname(this, input.text.toString())
                // The input goes to setNickname unmodified; Cancel leaves the nickname as it was.
                toast(R.string.me_saved)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Larga Distancia ──────────────────────────────────────────

    private fun toggleLongRange() {
        // The target state is the opposite of MeshService's current state. Only switching on is
        // gated by the Wi-Fi and permission checks; switching off goes straight to setLongRange.
        val on = !MeshService.isLongRangeOn(this)
        if (on) {
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            if (wifi?.isWifiEnabled != true) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.wifi_on_title)
                    .setMessage(R.string.wifi_on_msg)
                    .setPositiveButton(R.string.wifi_open_settings) { _, _ ->
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                return
            }
            val perm = wifiPermission()
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toast(R.string.toast_wifi_perm)
                // The request ends this attempt, and the user must long-press again after
                // granting.
                ActivityCompat.requestPermissions(this, arrayOf(perm), REQ_WIFI)
                return
            }
        }
        MeshService.setLongRange(this, on)
    }

    // ── compartir la app ─────────────────────────────────────────

    private fun shareApp() {
        try {
            val apk = File(cacheDir, "galdemex.apk")
            // The installed APK is copied into cacheDir, overwriting any earlier copy, because
            // getUriForFile serves only paths under the provider's configured roots and throws
            // otherwise. Every failure here, the copy included, ends in the share_failed toast.
            File(applicationInfo.sourceDir).copyTo(apk, overwrite = true)
            val uri = FileProvider.getUriForFile(this, FILES_AUTHORITY, apk)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.android.package-archive"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, getString(R.string.share_via)))
        } catch (e: Exception) { toast(R.string.share_failed) }
    }

    private fun toast(res: Int) = toast(getString(res))
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        /** Con este extra en true se siembran el chat y la web de muestra. */
        const val EXTRA_DEMO = "demo"
        /** Autoridad del FileProvider del manifiesto. */
        const val FILES_AUTHORITY = "org.galdemex.mesh.files"
        /** El permiso que pide Wi-Fi Directo en esta versión de Android. */
        fun wifiPermission() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
                               else Manifest.permission.ACCESS_FINE_LOCATION
        // The three codes are distinct, so the permission and activity result handlers can tell
        // their own requests apart.
        private const val REQ_PERMS = 1
        private const val REQ_BT = 2
        private const val REQ_WIFI = 3
    }
}

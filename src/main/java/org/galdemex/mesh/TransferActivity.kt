/*
 * Sends a picked document or receives a file over Wi-Fi Direct, with WifiTurbo doing the transport
 * and this activity rendering its Events callbacks. onCreate builds and registers one WifiTurbo,
 * onDestroy unregisters it, and reset unregisters and registers it again to start over. Both
 * buttons pass through withWifiPermission. Sending goes through the document picker and
 * onActivityResult, which hands WifiTurbo an OutgoingFile; receiving calls startReceive directly.
 * A finished incoming file can be opened through the shared FileProvider.
 */
package org.galdemex.mesh

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.galdemex.mesh.databinding.ActivityTransferBinding
import org.galdemex.mesh.wifi.TransferProtocol
import org.galdemex.mesh.wifi.WifiTurbo

/** Enviar o recibir un archivo por Wi-Fi Directo, a través de [WifiTurbo]. */
class TransferActivity : AppCompatActivity(), WifiTurbo.Events {

    private lateinit var b: ActivityTransferBinding
    private lateinit var turbo: WifiTurbo
    /**
     * Set by onDone for an incoming file that has a path; openReceived does nothing while it is
     * null.
     */
    private var receivedPath: String? = null
    /**
     * Holds one pending action, so a second request made before the permission result replaces the
     * first.
     */
    private var afterPermission: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTransferBinding.inflate(layoutInflater)
        setContentView(b.root)
        turbo = WifiTurbo(this, this)
        turbo.register()
        if (!turbo.available) {
            b.status.text = getString(R.string.no_wifi_direct)
            b.pickRow.visibility = View.GONE
        }
        b.btnSendFile.setOnClickListener {
            withWifiPermission {
                val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                startActivityForResult(pick, REQ_PICK)
            }
        }
        b.btnReceiveFile.setOnClickListener {
            // The pick row is hidden once a transfer starts, here for receiving and in
            // onActivityResult for sending.
            withWifiPermission { b.pickRow.visibility = View.GONE; turbo.startReceive() }
        }
        b.btnOpen.setOnClickListener { openReceived() }
        b.btnReset.setOnClickListener { reset() }
        b.btnBack.setOnClickListener { finish() }
    }

    override fun onDestroy() { turbo.unregister(); super.onDestroy() }

    /** Pide el permiso de Wi-Fi Directo; con o sin él sigue: WifiTurbo informa del rechazo. */
    private fun withWifiPermission(action: () -> Unit) {
        val perm = MainActivity.wifiPermission()
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) action()
        else { afterPermission = action; ActivityCompat.requestPermissions(this, arrayOf(perm), REQ_PERM) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending action is dropped after one run, so a later result for the same code does
        // nothing.
        if (requestCode == REQ_PERM) { afterPermission?.invoke(); afterPermission = null }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || uri == null) return
        // The name falls back to the URI's last path segment and then to a fixed word; the size
        // stays UNKNOWN_SIZE unless the provider reports one. getColumnIndex returns -1 for an
        // absent column, hence the >= 0 checks.
        var name = uri.lastPathSegment ?: "archivo"
        var size = TransferProtocol.UNKNOWN_SIZE
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val s = c.getColumnIndex(OpenableColumns.SIZE)
                if (n >= 0 && !c.isNull(n)) name = c.getString(n)
                if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
            }
        }
        b.pickRow.visibility = View.GONE
        // The file is handed over as a lambda, so the input stream is opened by whoever in
        // WifiTurbo calls it, not here.
        turbo.startSend(WifiTurbo.OutgoingFile(name, size) { contentResolver.openInputStream(uri)!! })
    }

    // ── WifiTurbo.Events ─────────────────────────────────────────

    override fun onPeers(devices: List<WifiP2pDevice>) {
        // The list is rebuilt on each callback with one button per device, labelled with its name
        // or, when that is blank or null, its address.
        b.peersBox.removeAllViews()
        for (d in devices) {
            b.peersBox.addView(Button(this).apply {
                text = d.deviceName?.takeIf { it.isNotBlank() } ?: d.deviceAddress
                setOnClickListener { turbo.connectTo(d) }
            })
        }
        b.peersLabel.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onStatus(msg: String) { b.status.text = msg }
    override fun onError(msg: String) { b.status.text = msg }

    override fun onProgress(done: Long, total: Long) {
        // The multiplication is done in Long before the division, so large files do not overflow:
        // 524288 of 2097152 bytes with max 100 gives 25. A zero or negative total leaves the bar
        // at 0.
        b.progress.progress = if (total > 0) (done * b.progress.max / total).toInt() else 0
        // Sin tamaño conocido (TransferProtocol.UNKNOWN_SIZE) solo se muestra lo recibido.
        b.progressText.text = if (total < 0) Formatter.formatShortFileSize(this, done) else getString(
            R.string.progress_of,
            Formatter.formatShortFileSize(this, done), Formatter.formatShortFileSize(this, total)
        )
    }

    override fun onDone(incoming: Boolean, name: String, path: String?) {
        b.status.text = getString(if (incoming) R.string.done_received else R.string.done_sent, name)
        // The same callback reports both directions; only an incoming file with a known path can
        // be opened later.
        if (incoming && path != null) {
            receivedPath = path
            b.btnOpen.visibility = View.VISIBLE
        }
    }

    private fun openReceived() {
        val path = receivedPath ?: return
        try {
            // The path must lie under a root of the shared FileProvider authority; otherwise
            // getUriForFile throws and the catch shows open_failed.
            val uri: Uri = FileProvider.getUriForFile(this, MainActivity.FILES_AUTHORITY, File(path))
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, contentResolver.getType(uri) ?: "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(view, getString(R.string.open_with)))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** Vuelve al estado inicial, con WifiTurbo registrado de nuevo. */
    private fun reset() {
        // Unregistering and registering again gives the same WifiTurbo object a fresh start; the
        // views are then cleared to their initial state.
        turbo.unregister()
        turbo.register()
        receivedPath = null
        b.peersBox.removeAllViews()
        b.peersLabel.visibility = View.GONE
        b.progress.progress = 0
        b.progressText.text = ""
        b.status.text = ""
        b.btnOpen.visibility = View.GONE
        b.pickRow.visibility = if (turbo.available) View.VISIBLE else View.GONE
    }

    companion object {
        private const val REQ_PICK = 10
        private const val REQ_PERM = 11
    }
}

/*
 * Shows the local device and each online peer from ChatRepository on a mesh view, and tapping a
 * node opens a direct-message composer for that peer. The activity observes the repository only
 * between onStart and onStop, and moves each callback onto the UI thread to rebuild the list.
 * shownPeers holds the list whose indices the view reports back on tap.
 */
package org.galdemex.mesh

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.data.PeerInfo
import org.galdemex.mesh.databinding.ActivityMeshBinding
import org.galdemex.mesh.ui.DirectCompose

/**
 * Mapa de la malla: uno mismo y cada usuario ONLINE, con un pulso al recibir cambios.
 */
class MeshMapActivity : AppCompatActivity(), ChatRepository.Observer {

    private lateinit var b: ActivityMeshBinding
    /**
     * Snapshot last passed to setPeers. Tap indices point into it, so refresh replaces it together
     * with the view's labels.
     */
    private var shownPeers: List<PeerInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMeshBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.backBtn.setOnClickListener { finish() }
        // Tocar un nodo → abrir chat directo con él.
        b.mesh.onPeerTap = onPeerTap@{ idx ->
            val peer = shownPeers.getOrNull(idx) ?: return@onPeerTap
            DirectCompose.show(
                this, peer.shortHex, peer.name, {
                    toast(getString(R.string.dm_sent, peer.name))
                },
            )
        }
        refresh()
    }

    override fun onStart() { super.onStart(); ChatRepository.register(this); refresh() }
    override fun onStop() { ChatRepository.unregister(this); super.onStop() }

    /**
     * Only content changes pulse the view. Status updates just rebuild the list and the caption.
     */
    override fun onChanged() { runOnUiThread { refresh(); b.mesh.pulse() } }
    override fun onStatus(peers: Int, running: Boolean) { runOnUiThread { refresh() } }

    private fun refresh() {
        shownPeers = ChatRepository.onlinePeers()
        b.mesh.setPeers(shownPeers.map { it.name }, getString(R.string.me_label))
        // With no peers the caption is mesh_empty. With 3 peers it is the mesh_count plural for 3,
        // then the tap hint on a new line.
        b.meshCaption.text = if (shownPeers.isEmpty()) getString(R.string.mesh_empty)
        else resources.getQuantityString(R.plurals.mesh_count, shownPeers.size, shownPeers.size) +
            "\n" + getString(R.string.mesh_tap_hint)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}

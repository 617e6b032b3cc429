/*
 * Shows a three-mode screen (site list, single-page reader and edit form) and switches between
 * modes by showing one of three containers and recording the mode in `state`. Rows in the list
 * open the reader, links inside a page open other pages by key, and pages whose author matches the
 * local identity get edit and delete actions. The form publishes through `SiteRepository`, using
 * `editingSiteId` to tell a new page from an edit. Repository change callbacks arrive only between
 * `onStart` and `onStop` and redraw the list only while it is on screen.
 */
package org.galdemex.mesh

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.databinding.ActivityWebBinding
import org.galdemex.mesh.web.Categories
import org.galdemex.mesh.web.SafeMarkup
import org.galdemex.mesh.web.SafeText
import org.galdemex.mesh.web.SiteRecord
import org.galdemex.mesh.web.SiteRepository

class WebActivity : AppCompatActivity(), SiteRepository.Observer {

    /**
     * Read by `onBackPressed` and `onSitesChanged` to decide whether to leave the screen or
     * refresh the list.
     */
    private enum class State { LIST, VIEW, EDIT }

    private lateinit var b: ActivityWebBinding
    private val adapter = SiteAdapter()

    private var state = State.LIST
    /**
     * Null means the form creates a new page. It is set by `showEdit`, cleared by `showList` and
     * passed to `publish` as the page to replace.
     */
    private var editingSiteId: String? = null

    private val catNames by lazy { resources.getStringArray(R.array.site_categories) }
    /**
     * Out-of-range indices fall back to the last name, so with eight names category 99 shows
     * `catNames[7]`.
     */
    private fun catName(i: Int) = if (i in catNames.indices) catNames[i] else catNames.last()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityWebBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Inicializa los repositorios si todavía no lo están.
        if (SiteRepository.myShortHexId().isEmpty()) {
            val identity = Identity.loadOrCreate(this)
            if (ChatRepository.identity == null) ChatRepository.init(this, identity)
            SiteRepository.init(this, identity)
        }

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter

        // Spinner position equals category index: `showEdit` sets it with `setSelection` and
        // `doPublish` reads it back with `selectedItemPosition`.
        b.editCategory.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item,
            catNames.mapIndexed { i, n -> "${Categories.icon(i)}  $n" }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        b.btnCreate.setOnClickListener { showEdit(null) }
        b.btnCancelEdit.setOnClickListener { showList() }
        b.btnPublish.setOnClickListener { doPublish() }
        b.backBtn.setOnClickListener { onBackPressed() }

        showList()
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with `unregister` in `onStop`, so changes made while stopped are
        // not delivered; the `refreshList` call here picks them up.
        SiteRepository.register(this)
        refreshList()
    }

    override fun onStop() {
        SiteRepository.unregister(this)
        super.onStop()
    }

    override fun onSitesChanged() {
        // The callback body runs on the UI thread. Only the list redraws, so an open page or a
        // half-filled form is never replaced.
        runOnUiThread {
            if (state == State.LIST) refreshList()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From the reader or the form, back returns to the list instead of closing the activity.
        if (state != State.LIST) showList() else super.onBackPressed()
    }

    // ── pantallas ────────────────────────────────────────────────

    private fun showList() {
        state = State.LIST
        editingSiteId = null
        b.backBtn.visibility = View.VISIBLE
        b.screenTitle.text = getString(R.string.web_title)
        b.screenSub.text = getString(R.string.web_sub_back)
        b.listState.visibility = View.VISIBLE
        b.viewState.visibility = View.GONE
        b.editState.visibility = View.GONE
        refreshList()
    }

    private fun refreshList() {
        val sites = SiteRepository.directory()
        adapter.submit(sites)
        b.listEmpty.visibility = if (sites.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showView(rec: SiteRecord) {
        // Deleted records are refused here, which covers both list taps and in-page links.
        if (rec.deleted) {
            toast(getString(R.string.page_deleted_toast))
            return
        }
        state = State.VIEW
        b.backBtn.visibility = View.VISIBLE
        b.screenTitle.text = getString(R.string.page_title)
        b.screenSub.text = catName(rec.category)
        b.listState.visibility = View.GONE
        b.editState.visibility = View.GONE
        b.viewState.visibility = View.VISIBLE

        b.viewTitle.text = SafeText.oneLine(rec.title, 100)
        // Compares the full hex id, while the visible tag uses only the short id cut to six
        // characters.
        val mineAuthor = rec.authorHex == SiteRepository.myHexId()
        b.viewMeta.text =
            "${Categories.icon(rec.category)} ${catName(rec.category)}" +
                "  ·  " + getString(R.string.meta_by, SafeText.oneLine(rec.authorName, 24)) +
            " ·#${rec.authorShortHex.take(6)}" +
                (if (mineAuthor) getString(R.string.meta_you) else "") +
                "  ·  ${timeAgo(rec.timestamp)}"
        val amber = ContextCompat.getColor(this, R.color.amber)
        // Without this movement method, clickable spans in the body would not receive taps.
        b.viewBody.movementMethod = LinkMovementMethod.getInstance()
        // The body is cut to 4000 characters before rendering; links are tinted amber and pass
        // their target key to `openLink`.
        b.viewBody.text = SafeMarkup.render(
            SafeText.clean(rec.body, 4000),
            amber
        ) { key -> openLink(key) }

        b.viewFingerprint.text = getString(R.string.author_fp, rec.fingerprint)

        b.mineActions.visibility = if (mineAuthor) View.VISIBLE else View.GONE
        // The listeners are bound again on every call so they capture the record currently shown;
        // for other authors the hidden buttons keep their old listeners.
        if (mineAuthor) {
            b.btnEdit.setOnClickListener { showEdit(rec) }
            b.btnDelete.setOnClickListener { confirmDelete(rec) }
        }
    }

    // Abre la página enlazada si ya está en local; si no, avisa de que aún no ha llegado.
    private fun openLink(key: String) {
        val rec = SiteRepository.get(key)
        // Opening a linked page replaces the current one without a history, so back goes to the
        // list and not to the previous page.
        if (rec != null && !rec.deleted) showView(rec)
        else toast(getString(R.string.page_not_arrived))
    }

    private fun showEdit(rec: SiteRecord?) {
        state = State.EDIT
        editingSiteId = rec?.siteId
        b.backBtn.visibility = View.VISIBLE
        b.screenTitle.text = getString(if (rec == null) R.string.new_page else R.string.edit_page)
        b.screenSub.text = getString(R.string.publish_sub)
        b.listState.visibility = View.GONE
        b.viewState.visibility = View.GONE
        b.editState.visibility = View.VISIBLE

        b.editTitle.setText(rec?.title ?: "")
        b.editBody.setText(rec?.body ?: "")
        b.editCategory.setSelection(rec?.category ?: 0)
        b.btnPublish.text = getString(if (rec == null) R.string.btn_publish else R.string.btn_save_changes)
    }

    private fun doPublish() {
        val title = b.editTitle.text?.toString()?.trim().orEmpty()
        val body = b.editBody.text?.toString()?.trim().orEmpty()
        // Either a title or a body is enough; only both empty is rejected.
        if (title.isEmpty() && body.isEmpty()) {
            toast(getString(R.string.need_title)); return
        }
        val cat = b.editCategory.selectedItemPosition
        // A null result means failure and keeps the form open with its text.
        val publishedId = SiteRepository.publish(title, cat, body, editingSiteId)
        if (publishedId == null) {
            toast(getString(R.string.publish_failed)); return
        }
        // This check must run before `showList`, because `showList` clears `editingSiteId`.
        toast(getString(if (editingSiteId == null) R.string.page_published else R.string.changes_saved))
        showList()
    }

    private fun confirmDelete(rec: SiteRecord) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_title)
            .setMessage(R.string.delete_msg)
            .setPositiveButton(R.string.delete_confirm) { _, _ ->
                SiteRepository.deleteSite(rec.siteId)
                toast(getString(R.string.page_deleted))
                showList()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Integer division rounds down. For example, d = 5,400,000 ms gives m = 90 and h = 1, so the
     * result is `time_h` with 1. A timestamp in the future gives a negative d and shows as "now".
     */
    private fun timeAgo(ts: Long): String {
        val d = System.currentTimeMillis() - ts
        if (d < 60_000) return getString(R.string.time_now)
        val m = d / 60_000
        if (m < 60) return getString(R.string.time_min, m)
        val h = m / 60
        if (h < 24) return getString(R.string.time_h, h)
        return getString(R.string.time_d, h / 24)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ── adapter de la lista ──────────────────────────────────────

    private inner class SiteAdapter : RecyclerView.Adapter<SiteAdapter.VH>() {
        // Holds a copy of the submitted list, so later changes to the caller's list do not affect
        // the rows shown.
        private val items = ArrayList<SiteRecord>()

        fun submit(list: List<SiteRecord>) {
            // Rebinds every row. This is simple but does not animate changes.
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.siteTitle)
            val meta: TextView = v.findViewById(R.id.siteMeta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]
            // Same ownership test as the reader and adds the same "you" tag.
            val mine = s.authorHex == SiteRepository.myHexId()
            h.title.text = SafeText.oneLine(s.title, 100)
            h.meta.text =
                "${Categories.icon(s.category)} ${catName(s.category)}" +
                    "  ·  ${SafeText.oneLine(s.authorName, 24)} ·#${s.authorShortHex.take(6)}" +
                    (if (mine) getString(R.string.meta_you) else "") +
                    "  ·  ${timeAgo(s.timestamp)}"
            // The click opens the record as it was when bound; a later repository update takes
            // effect only after the next `submit`.
            h.itemView.setOnClickListener { showView(s) }
        }
    }
}

/*
 * Holds site records in memory by key and saves them to the app's files directory as a JSON array
 * of Base64 raw bytes. merge accepts only strictly newer versions, then trims and rewrites the
 * whole file, so load must run before the first merge or earlier saved records are overwritten.
 * digests and missing let peers compare key/version lists and find which records one side lacks.
 */
package org.galdemex.mesh.web

import android.content.Context
import android.util.Base64
import java.io.File
import org.json.JSONArray

class SiteStore(private val ctx: Context?, private val ownerHex: String = "", private val maxSites: Int = 300) {
    private val map = LinkedHashMap<String, SiteRecord>()

    fun load() {
        val f = file() ?: return
        if (!f.exists()) return
        try {
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                try {
                    // Each entry has its own try, so one bad entry is skipped without losing the
                    // rest, and duplicate keys keep the highest version.
                    val rec = SiteCodec.parseRecord(Base64.decode(arr.getString(i), Base64.NO_WRAP)) ?: continue
                    val cur = map[rec.key]
                    if (cur == null || rec.version > cur.version) map[rec.key] = rec
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    private fun save() {
        val f = file() ?: return
        try {
            val arr = JSONArray()
            for (r in map.values) arr.put(Base64.encodeToString(r.raw, Base64.NO_WRAP))
            // Written beside the file and then renamed over it, so a failed or interrupted write
            // leaves the last whole file in place.
            val tmp = File(f.path + ".tmp")
            tmp.writeText(arr.toString())
            if (!tmp.renameTo(f)) tmp.delete()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun merge(rec: SiteRecord): Boolean {
        val cur = map[rec.key]
        // An equal version is rejected too, so receiving the same record again does not rewrite
        // the file.
        if (cur != null && cur.version >= rec.version) return false
        map[rec.key] = rec; trim(); save(); return true
    }

    @Synchronized fun get(key: String) = map[key]

    @Synchronized
    fun directory(): List<SiteRecord> = map.values.filter { !it.deleted }.sortedByDescending { it.timestamp }

    @Synchronized
    fun mySites(ownerHexId: String): List<SiteRecord> =
        map.values.filter { it.authorHex == ownerHexId && !it.deleted }.sortedByDescending { it.timestamp }

    @Synchronized
    fun digests(offset: Int, cap: Int): List<Pair<String, Int>> {
        val all = map.values.toList()
        val n = all.size
        if (n == 0) return emptyList()
        // This puts any offset in range: with 5 records, offset -1 starts at 4 and offset 12 at 2;
        // a cap of 3 from 4 wraps to indices 4, 0, 1.
        val start = ((offset % n) + n) % n
        return (0 until minOf(cap, n)).map { i ->
            val r = all[(start + i) % n]
            r.key to r.version
        }
    }

    @Synchronized
    fun missing(entries: List<Pair<String, Int>>): List<Pair<String, Int>> =
        entries.filter { (key, version) ->
            val cur = map[key]
            // Keys not held, or held at a lower version, are reported as missing.
            !(cur != null && cur.version >= version)
        }

    @Synchronized fun size() = map.size

    /** Evicts the oldest records of other authors, live ones first, then deleted ones. */
    private fun trim() {
        if (map.size <= maxSites) return
        var need = map.size - maxSites
        val dead = ArrayList<String>()
        // Records by ownerHex are never evicted, so the map can stay above maxSites; e.g. 302
        // records with a limit of 300 need 2 removals.
        for (r in map.values.filter { it.authorHex != ownerHex && !it.deleted }.sortedBy { it.timestamp }) {
            if (need <= 0) break; dead.add(r.key); need--
        }
        if (need > 0) for (r in map.values.filter { it.authorHex != ownerHex && it.deleted }.sortedBy { it.timestamp }) {
            if (need <= 0) break; dead.add(r.key); need--
        }
        for (k in dead) map.remove(k)
    }

    /**
     * With no context, nothing is read or saved, and the store lives only in memory.
     */
    private fun file(): File? = ctx?.let { File(it.filesDir, "sites.json") }
}

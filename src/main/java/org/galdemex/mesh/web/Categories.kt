package org.galdemex.mesh.web

/**
 * The fixed set of listing categories, each with an icon. Out-of-range indices
 * fall back to the last category, "Otro".
 */
object Categories {
    /**
     * The array position is the category index. ICONS must keep the same order and length.
     */
    val NAMES = arrayOf(
        "Avisos y noticias",
        "Vendo / ofrezco",
        "Busco / necesito",
        "Servicios y oficios",
        "Guías e información",
        "Personal / recados",
        "Otro",
    )
    val ICONS = arrayOf("📢", "🛒", "🔎", "🔧", "📖", "✉️", "📦")
    /**
     * Must equal NAMES.size; it is not derived from it.
     */
    const val COUNT = 7

    fun name(i: Int): String = NAMES.getOrElse(i) { "Otro" }
    fun icon(i: Int): String = ICONS.getOrElse(i) { "📦" }
    /**
     * For example, both -1 and 9 map to 6.
     */
    fun clamp(i: Int): Int = if (i in NAMES.indices) i else NAMES.size - 1
}

/*
 * Holds one chat line for display, either text or voice (when voicePath is set), with its sender
 * and delivery state.
 */
package org.galdemex.mesh.data

data class ChatMessage(
    val id: Long,
    val senderShortHex: String,
    val senderName: String,
    val text: String,
    val timestamp: Long,
    val mine: Boolean,
    val direct: Boolean,
    val verified: Boolean,
    val delivered: Boolean = false,
    val hops: Int = 0,
    val voicePath: String? = null, // null = texto
    val voiceSecs: Int = 0
)

/*
 * Shows a dialog with one text field for a direct message to shortHex. On Send, the trimmed text
 * goes to ChatRepository.sendDirect and then onSent is called. Cancel or blank input sends nothing
 * and skips onSent.
 */
package org.galdemex.mesh.ui

import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.galdemex.mesh.R
import org.galdemex.mesh.data.ChatRepository

/** Dialog to compose a direct message to the peer `shortHex`. */
object DirectCompose {
    fun show(activity: android.app.Activity, shortHex: String, name: String,
             onSent: () -> Unit) {
        val input = EditText(activity).apply {
            hint = activity.getString(R.string.dm_hint, name)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.txt))
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.dm_title, name))
            .setView(input)
            .setPositiveButton(R.string.send) { _, _ ->
                val t = input.text?.toString()?.trim().orEmpty()
                if (t.isNotEmpty()) {
                    ChatRepository.sendDirect(shortHex, t)
                    // This runs only after sendDirect returns, so if sendDirect throws, onSent is
                    // never called.
                    onSent()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

/*
 * Feeds voice-note packets built by AppProtocol.buildVoice into ChatRepository and checks that the
 * audio lands once in a file whose path the message keeps, with the duration shown through
 * voice_note_secs. The second test opens MainActivity and taps bubbles in its RecyclerView. A file
 * that Robolectric's MediaPlayer knows plays and updates the body text, and a deleted one raises
 * the voice_missing toast.
 */
package org.galdemex.mesh.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.galdemex.mesh.MainActivity
import org.galdemex.mesh.R
import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Notas de voz: se guardan al llegar y se oyen al tocar la burbuja. */
@RunWith(RobolectricTestRunner::class)
class VoiceNoteTest {
    private val other = Identity.fromSeed(ByteArray(32) { 3 })
    /**
     * The payload starts with the AMR file header, and the test only compares it byte for byte
     * with the saved file.
     */
    private val amr = "#!AMR\n".toByteArray() + ByteArray(130) { 4 }

    @Before fun setUp() { Radio.freshRepositories(); ChatRepository.init(Radio.app, Identity.loadOrCreate(Radio.app)) }

    private fun voice(secs: Int) = Packet.create(other, Packet.TYPE_PUBLIC, AppProtocol.buildVoice(secs, amr))

    @Test fun receivedVoiceIsSavedOnceWithItsDuration() {
        val p = voice(5)
        ChatRepository.ingest(p)
        val m = ChatRepository.snapshotMessages().single()
        assertEquals(5, m.voiceSecs)
        assertEquals(Radio.app.getString(R.string.voice_note_secs, 5), m.text)
        val f = File(m.voicePath!!)
        assertArrayEquals(amr, f.readBytes())

        // With the file gone, a second ingest of the same packet must not write it again, so the
        // duplicate is caught before saving.
        f.delete()
        ChatRepository.ingest(p) // ya conocida: ni otro archivo ni otro mensaje
        assertFalse(f.exists())
        assertEquals(1, ChatRepository.snapshotMessages().size)
    }

    @Test fun tappingABubblePlaysItAndAMissingFileToasts() {
        ChatRepository.ingest(voice(5))
        // Puts the second note at a later millisecond than the first, and the destructuring below
        // expects the 5-second note first.
        Thread.sleep(2)
        ChatRepository.ingest(voice(3))
        val (played, lost) = ChatRepository.snapshotMessages()
        // Registers a 5000 ms duration for the first file only, which gives the 0:05 total shown
        // after the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.voicePath!!), ShadowMediaPlayer.MediaInfo(5000, 0))
        File(lost.voicePath!!).delete()

        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        fun bubble(i: Int): View {
            Radio.idle()
            // Idles first, then lays the list out at 1080×1920 so the view holder at i exists.
            return Radio.laidOut(list, 1080, 1920).findViewHolderForAdapterPosition(i)!!.itemView
        }
        bubble(0).findViewById<View>(R.id.bubble).performClick()
        assertEquals(a.getString(R.string.voice_playing, "0:00", "0:05"), bubble(0).findViewById<TextView>(R.id.body).text.toString())

        bubble(1).findViewById<View>(R.id.bubble).performClick()
        assertEquals(a.getString(R.string.voice_missing), ShadowToast.getTextOfLatestToast())
    }
}

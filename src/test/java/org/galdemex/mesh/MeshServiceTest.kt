/*
 * Runs the mesh service under Robolectric and checks its flags, its foreground notification and
 * its long-range option. Each test starts from Radio.startMesh(), which empties the shared
 * repositories, grants Bluetooth and delivers the first start intent. After that the service is
 * driven only through the static MeshService start, stop and setLongRange helpers, each followed
 * by Radio.deliverStartedService, the way Android hands an intent to the service. Results are read
 * from ChatRepository flags, from notification id 1, and by reflection on the service's fields.
 */
package org.galdemex.mesh

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import org.galdemex.mesh.ble.MeshManager
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.ChatRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** El servicio que mantiene viva la malla, su aviso y la opción de Larga Distancia. */
@RunWith(RobolectricTestRunner::class)
class MeshServiceTest {
    /**
     * This is a var so tests that destroy the service can swap in the new controller that
     * deliverStartedService returns. JUnit makes one instance per test, so each test gets a
     * freshly started mesh.
     */
    private var service = Radio.startMesh()

    private fun notifText(): String {
        val nm = Radio.app.getSystemService(NotificationManager::class.java)
        return shadowOf(shadowOf(nm).getNotification(1)).contentText.toString()
    }
    /**
     * Saving the choice only queues an intent, so that intent must be delivered to the running
     * controller before the same service instance reacts to it.
     */
    private fun longRange(on: Boolean) { MeshService.setLongRange(Radio.app, on); Radio.deliverStartedService(service) }
    /**
     * Wi-Fi counts as attached when the MeshManager in the service's "mesh" field has a non-null
     * "extra". Both fields are read by name, so renaming either one breaks this helper.
     */
    private fun wifiAttached() = Radio.field<Any?>(Radio.field<MeshManager>(service.get(), "mesh"), "extra") != null

    @Test fun startingRunsTheMeshWithItsNotification() {
        assertTrue(ChatRepository.running)
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals(Radio.app.getString(R.string.notif_searching), notifText())

        val other = Identity.fromSeed(ByteArray(32) { 3 })
        Radio.hear(Radio.linkTo("AA:00:00:00:00:01"), Radio.announce(other, "Maritza"))
        // One announce heard over one link gives one connected peer. The expected text is the
        // plural for 1 followed by the long-range suffix.
        longRange(true)
        assertEquals(Radio.app.resources.getQuantityString(R.plurals.notif_connected, 1, 1) +
            Radio.app.getString(R.string.longrange_suffix), notifText())
        service.destroy()
    }

    @Test fun longRangeIntentSavesTheChoiceAndAttachesWifi() {
        // Each toggle must agree in three places: the saved preference, the repository flag and
        // the attached Wi-Fi helper.
        longRange(true)
        assertTrue(MeshService.isLongRangeOn(Radio.app)); assertTrue(ChatRepository.longRangeOn); assertTrue(wifiAttached())
        longRange(false)
        assertFalse(MeshService.isLongRangeOn(Radio.app)); assertFalse(ChatRepository.longRangeOn); assertFalse(wifiAttached())
        service.destroy()
    }

    @Test fun stopTurnsWifiOffButTheSavedChoiceComesBackAtTheNextStart() {
        longRange(true)
        // Stop clears the live flag and detaches Wi-Fi, but it leaves the saved preference in
        // place. That saved preference is what the later start reads.
        MeshService.stop(Radio.app); Radio.deliverStartedService(service)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(ChatRepository.longRangeOn); assertFalse(wifiAttached())
        service.destroy()
        assertFalse(ChatRepository.running)

        MeshService.start(Radio.app)
        // The old controller was destroyed, so no controller is passed and a fresh service is
        // built and created.
        service = Radio.deliverStartedService()
        assertTrue(ChatRepository.running); assertTrue(ChatRepository.longRangeOn); assertTrue(wifiAttached())
        service.destroy()
        // After destroy, the service no longer holds its MeshManager.
        assertNull(Radio.field<Any?>(service.get(), "mesh"))
    }

    @Test fun aStartWithBluetoothOffIsTriedAgainAtTheNextStart() {
        service.destroy()
        // The first start happens with the adapter off, which leaves the mesh not running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        MeshService.start(Radio.app); service = Radio.deliverStartedService()
        assertFalse(ChatRepository.running)

        Radio.bluetoothOn()
        // The second start goes to the same controller with Bluetooth on. It must retry the mesh
        // and not skip it as already started.
        MeshService.start(Radio.app); Radio.deliverStartedService(service)
        assertTrue(ChatRepository.running)
        service.destroy()
    }
}

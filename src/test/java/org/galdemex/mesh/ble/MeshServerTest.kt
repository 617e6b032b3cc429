/*
 * Tests MeshServer's outgoing notification queue against a shadow GATT server. The shadow records
 * each notify call and returns true but never reports it as sent, so the first notification stays
 * in flight. A central subscribes by writing the CCCD through the shadow callback, and sendTo
 * addresses it as "s:" plus its address. The tests check that a central leaving, or the server
 * closing and reopening, frees that in-flight slot so the next notification still goes out.
 */
package org.galdemex.mesh.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import org.galdemex.mesh.Radio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer

/** La radio acepta cada notificación y la deja en vuelo: ninguna se acusa. */
@Implements(BluetoothGattServer::class)
class ShadowNotifyingGattServer : ShadowBluetoothGattServer() {
    /**
     * Addresses, in the order notifyCharacteristicChanged was called for them.
     */
    val notified = mutableListOf<String>()

    /**
     * This returns true without ever calling onNotificationSent, so the server treats every
     * notification as accepted and still pending.
     */
    @Implementation
    protected fun notifyCharacteristicChanged(device: BluetoothDevice, ch: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
        notified += device.address
        return true
    }
}

/** Las notificaciones del servidor GATT van de una en una; nada las deja atascadas. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNotifyingGattServer::class])
class MeshServerTest {
    private val server = MeshServer(Radio.app, onBytes = { _, _ -> }, onSubscribersChanged = {})
    /**
     * The "server" field is read again on each call, so after a reopen this returns the new
     * server's shadow, whose list starts empty.
     */
    private fun radio(): ShadowNotifyingGattServer = Shadow.extract(Radio.field<BluetoothGattServer>(server, "server"))

    private fun subscribe(addr: String) {
        val gatt: BluetoothGattServer = Radio.field(server, "server")
        val cccd = gatt.getService(BleConstants.SERVICE_UUID).getCharacteristic(BleConstants.MESH_CHAR_UUID)
            .getDescriptor(BleConstants.CCCD_UUID)
        // This writes the CCCD the way a central does when it subscribes.
        radio().gattServerCallback.onDescriptorWriteRequest(Radio.device(addr), 0, cccd, false, false, 0, byteArrayOf(1, 0))
    }

    @Before fun setUp() { Radio.bluetoothOn(); assertTrue(server.open()) }

    @Test fun aCentralThatLeavesMidNotificationDoesNotStallTheOthers() {
        subscribe(A); subscribe(B)
        // 60 bytes need several fragments. Only the first is notified, and it stays
        // unacknowledged.
        server.sendTo("s:$A", ByteArray(60))
        // A disconnects while its notification is still pending.
        radio().gattServerCallback.onConnectionStateChange(Radio.device(A), 0, BluetoothProfile.STATE_DISCONNECTED)
        server.sendTo("s:$B", ByteArray(10))
        // A got exactly one notify, and B's send still went out after A left.
        assertEquals(listOf(A, B), radio().notified)
    }

    @Test fun reopeningAfterACloseMidNotificationNotifiesAgain() {
        subscribe(A)
        server.sendTo("s:$A", ByteArray(60))
        // The server closes with A's notification still in flight.
        server.close()
        assertTrue(server.open())
        subscribe(A)
        server.sendTo("s:$A", ByteArray(10))
        // The reopened server's shadow records the new notify, so the pending state was not
        // carried over.
        assertEquals(listOf(A), radio().notified)
    }

    private companion object {
        const val A = "AA:00:00:00:00:01"
        const val B = "AA:00:00:00:00:02"
    }
}

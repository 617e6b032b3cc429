/*
 * Runs the peripheral half of the BLE mesh: it publishes one GATT service with a single mesh
 * characteristic, rebuilds packets that centrals write, and pushes packets back to them as
 * notifications. Incoming writes are reassembled per device address and handed to onBytes under a
 * link id of "s:" plus that address. Outgoing packets go through sendTo, which fragments them and
 * queues the fragments. Only one notification is sent at a time, and onNotificationSent or a
 * disconnect frees the next one. open must succeed before anything is sent, and close empties the
 * queue and the subscriber and device maps.
 */
package org.galdemex.mesh.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import org.galdemex.mesh.protocol.Fragmenter

/** GATT server side of the mesh: receives writes from centrals and notifies subscribed ones. */
class MeshServer(
    private val context: Context,
    private val onBytes: (linkId: String, packet: ByteArray) -> Unit,
    private val onSubscribersChanged: () -> Unit,
) {
    /**
     * Pairs a fragment with its target device, so one queue can serve several centrals and can be
     * filtered by address when one of them disconnects.
     */
    private data class Outgoing(val device: BluetoothDevice, val bytes: ByteArray)

    /**
     * Assigned together with meshChar only after open has built and added the service; while
     * either is null, pumpNotify sends nothing.
     */
    private var server: BluetoothGattServer? = null
    private var meshChar: BluetoothGattCharacteristic? = null
    /**
     * Holds the addresses whose CCCD write enabled notifications; sendTo ignores any link whose
     * address is not in this set.
     */
    private val subscribers: MutableSet<String> = ConcurrentHashMap.newKeySet() // device addresses
    /**
     * Maps an address to the device object that notifyCharacteristicChanged needs; filled on
     * connect, on writes and on subscribe.
     */
    private val devicesByAddr = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Keeps one Reassembler per address so fragments written by different centrals are never
     * mixed; each is created on that device's first write and removed when it disconnects.
     */
    private val reasm = ConcurrentHashMap<String, Fragmenter.Reassembler>()
    // Notifications are one-in-flight: we wait for onNotificationSent before
    // sending the next.
    private val notifyQueue = ArrayDeque<Outgoing>()
    /**
     * Guarded by the MeshServer monitor, together with notifyQueue and notifyingTo.
     */
    private var notifying = false
    /** Address of the central whose notification is in flight. */
    private var notifyingTo: String? = null

    val subscriberCount: Int get() = subscribers.size

    /**
     * Returns false if there is no BluetoothManager, if the GATT server cannot be opened, or if
     * building the service throws; true only after the service has been added and both fields are
     * set.
     */
    @SuppressLint("MissingPermission", "WrongConstant")
    fun open(): Boolean {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        return try {
            val s = mgr.openGattServer(context, callback) ?: return false
            val svc = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val ch = BluetoothGattCharacteristic(
                BleConstants.MESH_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            // The CCCD lets a central turn notifications on or off; its writes arrive in
            // onDescriptorWriteRequest.
            ch.addDescriptor(BluetoothGattDescriptor(BleConstants.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            svc.addCharacteristic(ch)
            s.addService(svc)
            server = s
            meshChar = ch
            true
        } catch (e: Exception) { false }
    }

    @SuppressLint("MissingPermission")
    fun close() {
        // Exceptions are swallowed so that the rest of the teardown still runs.
        try { server?.close() } catch (_: Exception) {}
        server = null
        // No acknowledgement comes for a notification of the closed server, so a reopened one
        // starts with an empty queue.
        synchronized(this) { notifyQueue.clear(); notifying = false }
        subscribers.clear()
        devicesByAddr.clear()
    }

    /**
     * Yields "s:" plus the address for each subscriber, the same form that onBytes reports and
     * sendTo accepts.
     */
    fun subscriberLinkIds(): List<String> = subscribers.map { "s:$it" }

    @SuppressLint("MissingPermission")
    fun sendTo(linkId: String, packetBytes: ByteArray) {
        // An id without the prefix is used unchanged as the address.
        val addr = linkId.removePrefix("s:")
        if (addr !in subscribers) return
        val device = devicesByAddr[addr] ?: return
        // Fragments enter the FIFO queue in order, so a central receives them in the order
        // Fragmenter produced them.
        for (frag in Fragmenter.fragment(packetBytes, 20)) {
            enqueueNotify(Outgoing(device, frag))
        }
    }

    /**
     * The lock makes the add and the pump one step with respect to the callbacks, which take the
     * same monitor.
     */
    @Synchronized
    private fun enqueueNotify(o: Outgoing) {
        notifyQueue.add(o)
        pumpNotify()
    }

    /** Send the next queued notification if none is in flight. Call with the lock held. */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun pumpNotify() {
        if (notifying) return
        val s = server ?: return
        val ch = meshChar ?: return
        // Sends at most one item per call; the next one is sent from onNotificationSent or from
        // the disconnect handler.
        val o = notifyQueue.poll() ?: return
        notifying = true
        notifyingTo = o.device.address
        try {
            @Suppress("DEPRECATION")
            ch.value = o.bytes
            @Suppress("DEPRECATION")
            val ok = s.notifyCharacteristicChanged(o.device, ch, false)
            // A rejected fragment is dropped and the next queued one is tried at once.
            if (!ok) { notifying = false; pumpNotify() }
        } catch (e: Exception) { notifying = false }
    }

    private val callback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> devicesByAddr[device.address] = device
                BluetoothProfile.STATE_DISCONNECTED -> {
                    subscribers.remove(device.address)
                    devicesByAddr.remove(device.address)
                    reasm.remove(device.address)
                    // Its queued fragments are dropped, and a notification in flight to it will
                    // not be acknowledged, so the queue moves on to the other centrals.
                    synchronized(this@MeshServer) {
                        notifyQueue.removeAll { it.device.address == device.address }
                        if (notifyingTo == device.address) { notifying = false; pumpNotify() }
                    }
                    onSubscribersChanged()
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            // Success is sent before the write is handled, whatever the characteristic and however
            // reassembly turns out.
            if (responseNeeded) try { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) } catch (_: Exception) {}
            if (characteristic.uuid == BleConstants.MESH_CHAR_UUID) {
                devicesByAddr[device.address] = device
                val r = reasm.getOrPut(device.address) { Fragmenter.Reassembler() }
                // A null result means the packet is not complete yet, so nothing is delivered
                // until a later write finishes it.
                val packet = r.offer(value) ?: return
                onBytes("s:${device.address}", packet)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            if (descriptor.uuid == BleConstants.CCCD_UUID) {
                // Only the first byte is checked: for example, 01 00 subscribes, while 00 00 or an
                // empty value unsubscribes.
                val subscribed = value.isNotEmpty() && value[0].toInt() != 0
                if (subscribed) {
                    subscribers.add(device.address)
                    devicesByAddr[device.address] = device
                } else {
                    subscribers.remove(device.address)
                }
                onSubscribersChanged()
            }
            // A response is sent for any descriptor, not only the CCCD, and only after the
            // subscriber set has been updated.
            if (responseNeeded) try { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) } catch (_: Exception) {}
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            synchronized(this@MeshServer) {
                // The status is not checked, so the queue moves on whether or not the notification
                // was delivered.
                notifying = false
                pumpNotify()
            }
        }
    }
}

package org.galdemex.mesh.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import org.galdemex.mesh.protocol.Fragmenter

/**
 * Lado central (GATT cliente) de un enlace con un vecino: se suscribe a la característica de
 * la malla de su [MeshServer], recibe sus notificaciones y le escribe nuestros paquetes.
 */
class ClientLink(
    private val context: Context,
    private val device: BluetoothDevice,
    private val onBytes: (linkId: String, packet: ByteArray) -> Unit,
    private val onReady: () -> Unit,
    private val onCleared: () -> Unit,
) {
    /** "c:" para no confundirlo con los enlaces del servidor ("s:"). */
    val linkId: String = "c:" + device.address
    @Volatile var ready = false
        private set

    @Volatile private var gatt: BluetoothGatt? = null
    private var meshChar: BluetoothGattCharacteristic? = null
    private val reasm = Fragmenter.Reassembler()
    // Una escritura en vuelo a la vez: la siguiente sale en onCharacteristicWrite.
    private val writeQueue = ArrayDeque<ByteArray>()
    private var writing = false
    private val cleared = AtomicBoolean(false)

    @SuppressLint("MissingPermission")
    fun connect() {
        gatt = try {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) { null }
        if (gatt == null) clear()
    }

    fun send(bytes: ByteArray) {
        if (!ready) return
        synchronized(this) {
            // 20 bytes, como MeshServer: caben en el MTU ATT por defecto.
            writeQueue.addAll(Fragmenter.fragment(bytes, 20))
            pump()
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun pump() {
        if (writing) return
        val g = gatt ?: return
        val ch = meshChar ?: return
        val frag = writeQueue.poll() ?: return
        writing = true
        val ok = try {
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            ch.value = frag
            @Suppress("DEPRECATION")
            g.writeCharacteristic(ch)
        } catch (e: Exception) { false }
        // Una escritura rechazada no tendrá respuesta: se descarta y sigue la próxima.
        if (!ok) { writing = false; pump() }
    }

    @SuppressLint("MissingPermission")
    fun close() {
        ready = false
        val g = gatt ?: return
        gatt = null
        try { g.disconnect() } catch (_: Exception) {}
        try { g.close() } catch (_: Exception) {}
    }

    /** Cierra el enlace y avisa a MeshManager una sola vez. */
    private fun clear() {
        close()
        if (cleared.compareAndSet(false, true)) onCleared()
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) clear()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                clear()
            }
        }

        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val ch = if (status == BluetoothGatt.GATT_SUCCESS)
                g.getService(BleConstants.SERVICE_UUID)?.getCharacteristic(BleConstants.MESH_CHAR_UUID) else null
            val cccd = ch?.getDescriptor(BleConstants.CCCD_UUID)
            if (ch == null || cccd == null) { clear(); return }
            meshChar = ch
            // Suscribirse: el servidor del vecino nos cuenta como suscriptor al escribir el CCCD.
            g.setCharacteristicNotification(ch, true)
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!g.writeDescriptor(cccd)) clear()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid != BleConstants.CCCD_UUID) return
            if (status != BluetoothGatt.GATT_SUCCESS) { clear(); return }
            ready = true
            onReady()
        }

        // La variante vieja llega en todas las versiones (en 33+ después de la nueva).
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            if (ch.uuid != BleConstants.MESH_CHAR_UUID) return
            @Suppress("DEPRECATION")
            val frag = ch.value ?: return
            val packet = reasm.offer(frag) ?: return
            onBytes(linkId, packet)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            synchronized(this@ClientLink) {
                writing = false
                pump()
            }
        }
    }
}

package org.galdemex.mesh

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.galdemex.mesh.ble.BleConstants
import org.galdemex.mesh.protocol.Fragmenter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ayudas de prueba: las sombras de Robolectric hacen de radio y de teléfono vecino. */
object Radio {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun bluetoothOn() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    fun device(addr: String): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)

    /** El servicio que publica el MeshServer del vecino. */
    private fun meshService() = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(
            BleConstants.MESH_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply { addDescriptor(BluetoothGattDescriptor(BleConstants.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) })
    }

    /** El vecino acepta la conexión: la app descubre su servicio y se suscribe. */
    fun accept(gatt: BluetoothGatt) {
        shadowOf(gatt).addDiscoverableService(meshService())
        shadowOf(gatt).notifyConnection(gatt.device.address)
    }

    /** Anota cada fragmento que la app escribe en [gatt]; con hold, retiene sus acuses. */
    class Writes(private val gatt: BluetoothGatt, private val hold: Boolean = false) : BluetoothGattCallback() {
        val inner: BluetoothGattCallback = shadowOf(gatt).gattCallback
        val frags = mutableListOf<ByteArray>()
        private val char get() = gatt.getService(BleConstants.SERVICE_UUID).getCharacteristic(BleConstants.MESH_CHAR_UUID)

        init { shadowOf(gatt).setGattCallback(this) }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            frags += ch.value.copyOf()
            if (!hold) inner.onCharacteristicWrite(g, ch, status)
        }

        /** Acusa la escritura en vuelo, como lo haría la radio. */
        fun ack() = inner.onCharacteristicWrite(gatt, char, BluetoothGatt.GATT_SUCCESS)

        /** El vecino notifica un fragmento. */
        @Suppress("DEPRECATION")
        fun notify(frag: ByteArray) { val ch = char; ch.value = frag; inner.onCharacteristicChanged(gatt, ch) }

        fun packets(): List<ByteArray> = Fragmenter.Reassembler().let { r -> frags.mapNotNull { r.offer(it) } }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(obj: Any, name: String): T =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T

    /** Espera a que un hilo de fondo deje algo listo. */
    fun <T : Any> waitFor(get: () -> T?): T {
        repeat(200) { get()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("no llegó a tiempo")
    }
}

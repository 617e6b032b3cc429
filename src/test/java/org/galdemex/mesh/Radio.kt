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
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.view.View
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.galdemex.mesh.web.SiteRepository
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.galdemex.mesh.ble.BleConstants
import org.galdemex.mesh.protocol.Fragmenter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ayudas de prueba: las sombras de Robolectric hacen de radio y de teléfono vecino. */
object Radio {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Lo que este teléfono sigue llevando: lo que reenvía la próxima ronda de reflood. */
    fun refloodRound(): List<Packet> = mutableListOf<Packet>().also { out ->
        ChatRepository.bindSender { out += it }; ChatRepository.reflood()
    }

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

    /** El escaneo ve a un vecino: la malla se conecta y el vecino acepta. */
    fun linkTo(addr: String): Writes {
        val dev = device(addr)
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(1, ScanResult(dev, null, -50, 0L))
        val gatt = waitFor { shadowOf(dev).bluetoothGatts.firstOrNull() }
        accept(gatt)
        return Writes(gatt)
    }

    fun announce(id: Identity, name: String) =
        Packet.create(id, Packet.TYPE_ANNOUNCE, AppProtocol.buildAnnounce(id.agreePublicKey, name))

    /** Mide y coloca [v] a [w]×[h] px, como haría una pantalla. */
    fun <T : View> laidOut(v: T, w: Int, h: Int): T = v.apply {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    /** Otro teléfono, al otro lado de [link], emite [p] por el aire. */
    fun hear(link: Writes, p: Packet) {
        Fragmenter.fragment(p.encode(), 20).forEach { link.notify(it) }
        idle()
    }

    /** Los paquetes de [type] que la app escribió en el enlace. */
    fun sent(link: Writes, type: Int): List<Packet> = link.packets().mapNotNull { Packet.decode(it) }.filter { it.type == type }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android entrega al servicio el intent que la app le mandó. */
    fun deliverStartedService(running: ServiceController<MeshService>? = null): ServiceController<MeshService> {
        val i: Intent = shadowOf(app).nextStartedService ?: throw AssertionError("no se arrancó el servicio")
        val c = running?.withIntent(i) ?: Robolectric.buildService(MeshService::class.java, i).create()
        c.startCommand(0, 1)
        idle()
        return c
    }

    /** Un teléfono con la malla en marcha, como tras pulsar "Activar". */
    fun startMesh(): ServiceController<MeshService> {
        freshRepositories(); bluetoothOn()
        MeshService.start(app)
        return deliverStartedService()
    }

    /** Los repositorios son de todo el proceso: cada prueba empieza con ellos vacíos. */
    fun freshRepositories() {
        for (o in listOf(ChatRepository, SiteRepository)) for (f in o.javaClass.declaredFields) {
            if (!java.lang.reflect.Modifier.isStatic(f.modifiers) || f.name == "INSTANCE") continue
            f.isAccessible = true
            val v = f.get(null)
            when {
                v is MutableMap<*, *> -> v.clear()
                v is MutableCollection<*> -> v.clear()
                f.name in setOf("store", "identity", "sender", "app", "appCtx") -> f.set(null, null)
                java.lang.reflect.Modifier.isFinal(f.modifiers) -> {}
                f.type == Boolean::class.javaPrimitiveType -> f.setBoolean(null, false)
                f.type == Int::class.javaPrimitiveType -> f.setInt(null, 0)
                f.type == String::class.java && f.name.startsWith("my") -> f.set(null, "")
            }
        }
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

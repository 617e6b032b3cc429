package org.galdemex.mesh.ble

import android.os.ParcelUuid
import java.util.UUID

/** Identificadores GATT de la malla: todos los teléfonos usan los mismos. */
object BleConstants {
    val SERVICE_UUID: UUID = UUID.fromString("6a3f1c2e-9b47-4d85-a0e2-3c7d5b9f8e14")
    val MESH_CHAR_UUID: UUID = UUID.fromString("b21e7a90-5c3d-4f6b-8e19-d4a6c2f07b53")
    /** Se anuncia y sirve de filtro de escaneo. */
    val SERVICE_PARCEL = ParcelUuid(SERVICE_UUID)
    /** Client Characteristic Configuration: escribirlo activa las notificaciones. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

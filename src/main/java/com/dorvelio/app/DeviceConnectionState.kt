/*
 * Holds an immutable snapshot of one GATT link (handle, BluetoothProfile state, services, RSSI and
 * last text), so each next snapshot comes from copy(), with None as the seed.
 */
package com.dorvelio.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

/**
 * One snapshot of a GATT connection. BLEConnectEffect copies it on every callback and forwards it.
 */
data class DeviceConnectionState(
    val gatt: BluetoothGatt?,
    val connectionState: Int,
    val services: List<BluetoothGattService>,
    val rssi: Int,
    val messageReceived: String?,
) {
    companion object {
        /**
         * The state before the GATT exists: disconnected, no services, no message.
         */
        val None = DeviceConnectionState(null, BluetoothProfile.STATE_DISCONNECTED, emptyList(), 0, null)
    }
}

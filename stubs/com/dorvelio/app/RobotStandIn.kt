/*
 * Stand-in for the BLE robot: not part of the app. The robot is a device that these machines lack,
 * so this plays it through Robolectric's Bluetooth shadows, for the tests and the start command.
 * It answers the app's search for its address, accepts the GATT connection, serves the robot's
 * service with c304 (write) and c306 (notify), records every value written to c304, and sends on
 * c306 (once the app has turned its notifications on) or drops the connection when its caller says
 * so. It answers nothing by itself.
 */
package com.dorvelio.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * A robot in range with this address and name. It answers RSSI reads with rssi, and writes with
 * writeResult (0 accepts them; the caller may change it later through the gatt's shadow).
 */
class RobotStandIn(val address: String, val name: String, var rssi: Int = -50, private val writeResult: Int = 0) {
    /** Every value the app wrote to c304, as UTF-8 text */
    val received = CopyOnWriteArrayList<String>()
    val device: BluetoothDevice
    var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var rssiAsked = false
    private var notifying = false
    private val main = Handler(Looper.getMainLooper())
    private val notify = BluetoothGattCharacteristic(CHARACTERISTIC_NOTIF_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    init {
        val adapter = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(BluetoothManager::class.java)!!.adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Found by every search for its address: later ones, and those already running
        val found = ScanResult(device, null, rssi, 0)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(found)
        scanner.activeScans.filter { scan -> scan.scanFilters().any { it.matches(found) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found) }
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        this.app = app
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setWriteCharacteristicResult(writeResult)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                received.add(String(ch.value, Charsets.UTF_8))
                app.onCharacteristicWrite(gatt, ch, status)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.uuid == CCCD_UUID &&
                    descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            // A radio answers an RSSI read later, and one read at a time
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                if (rssiAsked) return
                rssiAsked = true
                main.postDelayed({
                    rssiAsked = false
                    app.onReadRemoteRssi(gatt, this@RobotStandIn.rssi, status)
                }, 500)
            }
        })
        // The app keeps its gatt only once connectGatt returns
        main.post { shadow.notifyConnection(address) }
    }

    /** Sends text on c306, as the robot's reply; lost unless the app turned notifications on */
    fun send(text: String) {
        if (!notifying) return
        val bytes = text.toByteArray(Charsets.UTF_8)
        notify.value = bytes
        app!!.onCharacteristicChanged(gatt!!, notify, bytes)
    }

    /** Drops the connection, as when the robot goes out of range */
    fun drop() = shadowOf(gatt).notifyDisconnection(address)
}

/*
 * Runs one BLE scan per address while composed and reports the first matching device once. The
 * effect owns the scanner and its callback, and the found flag is shared between the callback and
 * onDispose, so the scan is stopped either on the first match or on disposal, never both.
 */
package com.dorvelio.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Searches over BLE for the device with this address while in the composition, and hands the
 * first one found to onDeviceSelected, once.
 */
@SuppressLint("MissingPermission")
@Composable
fun ConnectToDevices(address: String, onDeviceSelected: (BluetoothDevice) -> Unit) {
    val context = LocalContext.current
    // The effect restarts only when address changes, so the callback reads the latest lambda
    // through this state instead of restarting the scan on recomposition.
    val currentOnDeviceSelected by rememberUpdatedState(onDeviceSelected)
    DisposableEffect(address) {
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
        var found = false
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // found makes the hand-off happen once even if more results arrive, and the
                // case-insensitive compare drops any result for another address that reaches the
                // callback.
                if (found || !address.equals(result.device.address, ignoreCase = true)) {
                    return
                }
                found = true
                Log.d("ConnectToDevices", "found ${result.device.address} ${result.rssi}")
                scanner?.stopScan(this)
                currentOnDeviceSelected(result.device)
            }

            override fun onScanFailed(errorCode: Int) {
                Log.d("ConnectToDevices", "onScanFailed ${errorCode}")
            }
        }
        val filters = listOf(ScanFilter.Builder().setDeviceAddress(address).build())
        Log.d("ConnectToDevices", "startScan ${address}")
        scanner?.startScan(filters, ScanSettings.Builder().build(), callback)

        onDispose {
            if (!found) {
                scanner?.stopScan(callback)
            }
        }
    }
}

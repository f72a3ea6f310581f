/*
 * Shows content only once Bluetooth is ready. It works out the runtime permission set for the
 * platform level, keeps two pieces of Compose state (granted and enabled), and checks them in a
 * fixed order to show a prompt, a message or the content. granted is refreshed only by the
 * permission launcher's callback, and enabled only by an ACTION_STATE_CHANGED receiver that lives
 * as long as the box is composed.
 */
package com.dorvelio.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shows content only when Bluetooth can be used: its permissions (and extraPermissions) granted
 * and the adapter on. Otherwise it says why, and lets the user grant the permissions.
 */
@Composable
fun BluetoothSampleBox(extraPermissions: Set<String>?, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // From Android 12 (S), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
    // before that, BLE scan results need fine location. The union with extraPermissions drops
    // duplicates, and a null set adds nothing.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        setOf(Manifest.permission.ACCESS_FINE_LOCATION)
    } + extraPermissions.orEmpty()
    val allGranted = { permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } }
    var granted by remember { mutableStateOf(allGranted()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The per-permission result map is ignored and every permission is checked again, so a
        // partial grant leaves granted false and the button stays.
        granted = allGranted()
    }
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    var enabled by remember { mutableStateOf(adapter?.isEnabled == true) }
    // The adapter may be switched on or off while the box shows
    DisposableEffect(adapter) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Rereads isEnabled rather than the broadcast's extra, so in-between states such
                // as turning on count as off until the adapter reports STATE_ON.
                enabled = adapter?.isEnabled == true
            }
        }
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        onDispose { context.unregisterReceiver(receiver) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Permissions are checked before the adapter, so with permissions denied and Bluetooth off
        // the user sees the grant button, not the off message.
        if (!granted) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Нет разрешений Bluetooth")
                Button(onClick = { launcher.launch(permissions.toTypedArray()) }) {
                    Text("Разрешить")
                }
            }
        } else if (adapter == null) {
            Text("Bluetooth не поддерживается")
        } else if (!enabled) {
            Text("Bluetooth выключен")
        } else {
            content()
        }
    }
}

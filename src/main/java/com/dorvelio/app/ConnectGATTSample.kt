/*
 * Connects the phone to one BLE device over GATT, signs in with a stored pass string and sends
 * gamepad input to the device as hex text. ConnectGATTSample holds the selected device and hands
 * it to ConnectDeviceScreen. ConnectDeviceScreen reads bond data from shared preferences, starts
 * BLEConnectEffect, and reacts to each DeviceConnectionState it reports. The order is fixed: the
 * GATT must exist before services are discovered, and services must exist before the two
 * characteristics can be looked up. Once they are found, notifications are enabled, the pass is
 * written, and gamepad bytes can be sent. BLEConnectEffect ties connect and disconnect to the
 * lifecycle's start and stop events and closes the GATT when it is disposed.
 */
package com.dorvelio.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * UUID робота
 */
        val SERVICE_UUID: UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")

        /**
         * Looked up inside the SERVICE_UUID service; every write goes to it, both the pass string
         * and the gamepad hex text.
         */
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000c304-0000-1000-8000-00805f9b34fb")
        /**
         * Its value changes arrive in onCharacteristicChanged and reach ConnectDeviceScreen as
         * messageReceived.
         */
        val CHARACTERISTIC_NOTIF_UUID: UUID = UUID.fromString("0000c306-0000-1000-8000-00805f9b34fb")
        /**
         * The notify characteristic's configuration descriptor: the robot notifies once it is set.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Keeps the chosen device across recompositions and swaps the screen's content, animated, whenever
 * isPairing flips.
 */
@Composable
fun ConnectGATTSample() {
    val TAG = "ConnectGATTSample"
    var selectedDevice : BluetoothDevice? by remember { mutableStateOf(null) }
    var isPairing : Boolean by remember { mutableStateOf(false) }

    BluetoothSampleBox(null) {
        AnimatedContent(
            targetState = isPairing,
            label = "Selected device"
        ) {
            // show connect screen
            ConnectDeviceScreen(selectedDevice) { device: BluetoothDevice?, pairing: Boolean ->
                Log.d(TAG, "onClose device=${device?.address} pairing=${pairing}")
                // With pairing true the given device, even null, replaces the selection. With
                // pairing false a null device keeps the old selection: the onClose(null, false)
                // sent on disconnect leaves selectedDevice as it was.
                isPairing = pairing
                if (pairing) {
                    selectedDevice = device
                } else {
                    if (device != null)
                        selectedDevice = device
                }
            }
        }
    }
}

/**
 * Drives one device connection. Each DeviceConnectionState from BLEConnectEffect is stored in
 * connectionState, and the remember keys and LaunchedEffects below derive the service, the
 * characteristics, the sign-in and the saved bond from it. onClose(device, pairing) reports a
 * device to use or a request to pair again.
 */
@Composable
fun ConnectDeviceScreen(bluetoothDevice : BluetoothDevice?, onClose: (BluetoothDevice?, Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on bluetoothDevice, so choosing a different device starts again from null, which
    // getStateStatus shows as "connecting" or "no paired devices".
    var connectionState : DeviceConnectionState? by remember(bluetoothDevice) { mutableStateOf(null) }
    // Not keyed, so one array outlives reconnections; its contents are overwritten in place rather
    // than replaced.
    val lastSentData = remember { byteArrayOf(0, 0, 0, 0, 0, 0) }
    // Recomputed only when the services list changes. The two characteristics below are keyed on
    // service, so a new discovery produces new lookups, and those in turn restart the
    // LaunchedEffects keyed on them.
    var service : BluetoothGattService? by remember(connectionState?.services) {mutableStateOf(connectionState?.services?.firstOrNull { svc -> svc.uuid == SERVICE_UUID })}
    var characteristic : BluetoothGattCharacteristic? by remember(service) { mutableStateOf(service?.getCharacteristic(CHARACTERISTIC_UUID)) }
    var notifCharacteristic : BluetoothGattCharacteristic? by remember(service) { mutableStateOf(service?.getCharacteristic(CHARACTERISTIC_NOTIF_UUID)) }

    // The bond values are read again on every recomposition, so writes made by the effects below
    // show up on the next pass.
    val prefs = context.getSharedPreferences("RobiRemote", Context.MODE_PRIVATE)
    val bondedName = prefs?.getString("bondName", null)
    val bondedAuthPass = prefs?.getString("bondAuthPass", null)
    val bondedRemoteAddr : String? = prefs?.getString("bondRemoteAddr", null)

    var text by remember { mutableStateOf("") }

    var lastWriteTime by remember { mutableLongStateOf(0) }

    // Runs when there is no device yet or the current one has dropped, but only if an address was
    // saved earlier. A device handed to deviceSelected goes to onClose(device, false), which makes
    // the parent select it.
    if (bluetoothDevice == null || (connectionState != null && connectionState!!.connectionState == BluetoothProfile.STATE_DISCONNECTED)) {
        if (bondedRemoteAddr != null) {
            Log.d("ConnectDeviceScreen", "ConnectToDevices(remote=${bondedRemoteAddr})")
            // Keyed on onClose so ConnectToDevices gets the same lambda instance across
            // recompositions.
            val deviceSelected = remember(onClose) { { device: BluetoothDevice ->
                onClose(device, false)
            } }
            ConnectToDevices(bondedRemoteAddr, deviceSelected)
        }
    }

    // enable notifications
    LaunchedEffect(notifCharacteristic) {
        // Runs again whenever the notify characteristic changes. It needs both a GATT and the
        // characteristic. The local flag only lets notifications through; writing the descriptor
        // asks the robot to send them.
        if (connectionState?.gatt != null && notifCharacteristic != null) {
            connectionState?.gatt?.setCharacteristicNotification(notifCharacteristic, true)
            notifCharacteristic?.getDescriptor(CCCD_UUID)?.let { descriptor ->
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                connectionState?.gatt?.writeDescriptor(descriptor)
            }
            Log.d("ConnectDeviceScreen","setCharacteristicNotification ${notifCharacteristic}")
        }
    }

    // enter secret, retried once if the first write fails
    LaunchedEffect(characteristic) {
        // All three must be present: the GATT, the characteristic and the saved pass. The retry
        // runs once, 200 ms later, and its result is ignored, so at most two writes happen per
        // characteristic.
        if (connectionState?.gatt != null && characteristic != null && bondedAuthPass != null) {
            Log.d("ConnectDeviceScreen","sendData ${characteristic}")
            val sent = sendData(connectionState?.gatt!!, characteristic!!, bondedAuthPass)
            if (!sent) {
                delay(200)
                sendData(connectionState?.gatt!!, characteristic!!, bondedAuthPass)
            }
        }
    }

    // secret received
    LaunchedEffect(connectionState?.messageReceived) {
        val receivedText = connectionState?.messageReceived
        // A pass is recognised by its shape alone: 17 characters with ':' at indexes 2 and 5, for
        // example "12:34:56:78:9A:BC". The bond is stored only if no address is saved yet, so a
        // later pass never overwrites it. commit() writes synchronously.
        if (bluetoothDevice != null && receivedText?.length == 17 && receivedText[2] == ':' && receivedText[5] == ':') {
            Log.d("ConnectDeviceScreen","received auth pass")
            if (bondedRemoteAddr == null) {
                Log.d("ConnectDeviceScreen","Write remoteAddr: ${bluetoothDevice.address}")
                val editPrefs = prefs!!.edit()
                editPrefs.putString("bondRemoteAddr", bluetoothDevice.address)
                editPrefs.putString("bondAuthPass", connectionState?.messageReceived)
                editPrefs.putString("bondName", bluetoothDevice.name)
                editPrefs.commit()
            }
        } else {
            // Any other notified or read value is only logged.
            if (connectionState?.messageReceived != null) {
                Log.d("ConnectDeviceScreen", "received '${connectionState?.messageReceived}'")
            }
        }
    }

    if (bluetoothDevice != null) {
        BLEConnectEffect(
            device = bluetoothDevice,
            onStateChange = remember(connectionState, scope, onClose){ { newState : DeviceConnectionState ->
                if (connectionState?.gatt == null && newState.gatt != null) {
                    scope.launch(Dispatchers.IO) {
                        newState.gatt?.discoverServices()
                        Log.d("ConnectDeviceScreen", "discoverServices")
                    }
                }

                // RSSI is requested after every update, and an RSSI result is itself an update.
                // While connected, this keeps RSSI readings coming one after another.
                connectionState = newState

                connectionState?.gatt?.readRemoteRssi()

                // A disconnect is reported as onClose(null, false). The parent keeps its
                // selection, and the check near the top of this function then brings in
                // ConnectToDevices when an address is saved.
                if (connectionState != null && connectionState!!.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    onClose(null, false)
                }

            } },
        )
    }

    // Layout sizes in dp, shared by the sections below.
    val offsetY = 10
    val sectionHeight = 300
    val sectionPadding = 16
    val spacing = 8
    val logoSize = 150

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart)
    {
        Column(
            modifier = Modifier.offset(y = offsetY.dp).fillMaxWidth().height(sectionHeight.dp).padding(sectionPadding.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("РОБИ.Техник", modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineSmall)

            // Removes only the saved address; the name and pass stay. Then it asks the parent to
            // enter pairing mode with no device.
            val onPairingButton = remember(onClose, prefs){ { ->
                Log.d("ConnectDeviceScreen", "Press pairing button")
                val editPrefs = prefs!!.edit()
                editPrefs.remove("bondRemoteAddr")
                editPrefs.commit()

                onClose(null, true)
            }}

            Button(
                onClick = onPairingButton,
                enabled = false,
            ) {
                Text("Подключить другого")
            }

        }

            Image(
                painterResource(R.drawable.logo),
                contentDescription = "RobiLogo",
                modifier = Modifier.align(Alignment.Center).size(logoSize.dp).offset(y = logoSize.dp),
            )

            // The handler reads data[0] to data[5], so each input must hold at least six bytes.
            GamePad(modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -offsetY.dp)
                .fillMaxWidth()
                .height(200.dp),
                remember(connectionState, characteristic, lastSentData, scope){ { data: ByteArray ->
                    if (connectionState?.gatt != null && characteristic != null) {
                        // resend unchanged data at most once per second
                        if (!Arrays.equals(data, lastSentData) || System.currentTimeMillis() - lastWriteTime > 1000) {
                            lastWriteTime = System.currentTimeMillis()
                            // Each byte becomes two lowercase hex digits, with negative bytes
                            // shown unsigned: bytes 0, 16, -1, 0, 0, 0 give "0010ff000000".
                            text = String.format("%02x%02x%02x%02x%02x%02x", data[0], data[1], data[2], data[3], data[4], data[5])
                            scope.launch(Dispatchers.IO) {
                                // lastSentData keeps the last six bytes sent, so the check above can
                                // skip identical input within one second.
                                lastSentData[0] = data[0]
                                lastSentData[1] = data[1]
                                lastSentData[2] = data[2]
                                lastSentData[3] = data[3]
                                lastSentData[4] = data[4]
                                lastSentData[5] = data[5]
                                // Sends the 12-character hex string set just above (UTF-8 encoded
                                // in sendData), not the raw bytes.
                                sendData(connectionState?.gatt!!, characteristic!!, text)
                            }
                        }
                    }
                }}
            )

        Column(
            modifier = Modifier.offset(y = 660.dp).fillMaxWidth().height(sectionHeight.dp).verticalScroll(rememberScrollState()).padding(sectionPadding.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Ticked only when connected and the write characteristic has been found; the box
                // cannot be changed by the user.
                val checkedState = connectionState != null && connectionState!!.connectionState == BluetoothProfile.STATE_CONNECTED && characteristic != null
                Checkbox(
                    checked = checkedState,
                    onCheckedChange = remember {  { checked:Boolean ->
                    }},
                    modifier = Modifier.offset(y = -offsetY.dp),
                    enabled = false
                )

                Text("Статус: ${getStateStatus(bondedRemoteAddr, bondedName, bluetoothDevice, characteristic, connectionState)}")
            }

            Text(
                text = if (connectionState == null) "" else "RSSI:${connectionState?.rssi}",
            )
        }
    }
}

/**
 * Picks the status line. With no state yet, the text depends on whether an address is saved. When
 * connected, it depends on whether the characteristic was found. Otherwise it follows the
 * connection state, and any unknown value gives "n/a".
 */
private fun getStateStatus(remoteAddr: String?, bondName: String?, bluetoothDevice: BluetoothDevice?, characteristic: BluetoothGattCharacteristic?, connectionStateArg: DeviceConnectionState? ) : String {
    return if (connectionStateArg == null) {
        if (remoteAddr != null) {
            "Подключаюсь к ${bondName}"
        } else {
            "Нет спаренных устройств"
        }
    } else if (connectionStateArg.connectionState == BluetoothProfile.STATE_CONNECTED) {
        if (characteristic != null) {
            "Связался с " + bluetoothDevice?.name + " " + bluetoothDevice?.address
        } else {
            "Подключился к " + bluetoothDevice?.name + " " + bluetoothDevice?.address
        }
    } else {
        if (connectionStateArg.connectionState == BluetoothProfile.STATE_CONNECTING) {
            "Подключаюсь..."
        } else if (connectionStateArg.connectionState == BluetoothProfile.STATE_DISCONNECTING) {
            "Отключаюсь..."
        } else if (connectionStateArg.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            "Отключено"
        } else {
            "n/a"
        }
    }
}

/**
 * Encodes the string as UTF-8 and writes it with a response. The return value reports whether the
 * platform accepted the write request, not whether the device received it.
 */
private suspend fun sendData(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, dataStr: String) : Boolean {
    val message: ByteArray = dataStr.toByteArray(Charsets.UTF_8)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val rc: Int = gatt.writeCharacteristic(
            characteristic,
            message,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        )
        // On API 33+ the write returns a status code, and SUCCESS means the request was queued.
        return rc == BluetoothStatusCodes.SUCCESS
    } else {
        // Before API 33 the value travels on the characteristic object itself, so the write type
        // and value must be set before the call.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = message
        return gatt.writeCharacteristic(characteristic)
    }
}

/**
 * Maps a BluetoothProfile connection state to an English word; any other value gives "N/A".
 */
fun Int.toConnectionStateString() = when(this) {
    BluetoothProfile.STATE_DISCONNECTED -> "Disconnected"
    BluetoothProfile.STATE_CONNECTED -> "Connected"
    BluetoothProfile.STATE_CONNECTING -> "Connecting"
    BluetoothProfile.STATE_DISCONNECTING -> "Disconnecting"
    else -> "N/A"
}

/**
 * Links one GATT client to the lifecycle. The first ON_START opens it, later starts reconnect the
 * same client, and ON_STOP disconnects it. Every callback copies the shared state with one field
 * changed and passes the result to the newest onStateChange. Disposing the effect, or changing
 * lifecycleOwner or device, closes the client and resets the state.
 */
@SuppressLint("MissingPermission")
@Composable
private fun BLEConnectEffect(
    device: BluetoothDevice,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onStateChange: (DeviceConnectionState) -> Unit,
) {
    val context = LocalContext.current
    // The effect does not restart when onStateChange changes. Callbacks reach the caller's latest
    // lambda, which captures the current connectionState.
    val currentOnStateChange by rememberUpdatedState(onStateChange)
    // Shared by the callback and the observer; each handler replaces the whole value through
    // copy(), so the fields it does not set are kept.
    val state = remember { mutableStateOf(DeviceConnectionState.None) }
    DisposableEffect(lifecycleOwner, device) {
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int
            ) {
                Log.d(
                    "BLEConnectEffect",
                    "onConnectionStateChange ${state.value.gatt == gatt} ${status} ${newState}"
                )
                // status is only logged; the new state is stored whatever the status says.
                state.value = state.value.copy(connectionState = newState)
                currentOnStateChange(state.value)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d("BLEConnectEffect", "onServicesDiscovered ${status}")

                // Stores the client's full service list, which the caller then searches for
                // SERVICE_UUID.
                state.value = state.value.copy(services = gatt.services)
                currentOnStateChange(state.value)
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
                Log.d(
                    "BLEConnectEffect",
                    "onReadRemoteRssi ${state.value.gatt == gatt} ${status} ${rssi}"
                )
                // Stored regardless of status.
                state.value = state.value.copy(rssi = rssi)
                currentOnStateChange(state.value)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
            ) {
                Log.d(
                    "BLEConnectEffect",
                    "onCharacteristicWrite ${state.value.gatt == gatt} ${status}"
                )
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
            ) {
                // Reads the whole value as a string, starting at offset 0.
                val msg = characteristic.getStringValue(0)
                Log.d("BLEConnectEffect", "onCharacteristicChanged ${state.value.gatt == gatt} ${msg}")
                state.value = state.value.copy(messageReceived = msg)
                currentOnStateChange(state.value)
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
            ) {
                val msg = characteristic.getStringValue(0)
                Log.d("BLEConnectEffect", "onCharacteristicRead ${state.value.gatt == gatt} ${msg} ${status}")
                // Unlike notifications, a read is forwarded only on GATT_SUCCESS.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    state.value = state.value.copy(messageReceived = msg)
                    currentOnStateChange(state.value)
                }
            }

        }
        // A new observer is brought up to the lifecycle's current state, so ON_START also fires at
        // once if the owner has already started. autoConnect is false, so connectGatt tries a
        // direct connection.
        val lifecycleEventObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                if (state.value.gatt == null) {
                    val gatt = device.connectGatt(context, false, callback)
                    state.value = state.value.copy(gatt = gatt)
                } else {
                    // Reconnects the client kept from before ON_STOP instead of opening another
                    // one.
                    state.value.gatt?.connect()
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                state.value.gatt?.disconnect()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)

        // The observer is removed first so no late ON_START can open a new client. Then the client
        // is disconnected and closed, and the state is reset so the next effect creates a new
        // GATT.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleEventObserver)
            state.value.gatt?.disconnect()
            // Closing releases the client; the next effect starts with a new GATT.
            state.value.gatt?.close()
            state.value = DeviceConnectionState.None
        }
    }
}

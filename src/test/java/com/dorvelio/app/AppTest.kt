/*
 * Drives MainActivity end to end under Robolectric. Each test starts with permissions granted and
 * the adapter on, optionally saves a pairing, and launches the activity. It then plays the robot
 * through RobotStandIn and Robolectric's Bluetooth shadows, asserting on the Compose tree, the
 * shared preferences and what the robot recorded. Waits go through await and waitForLink, which
 * step both the compose clock and the main looper.
 */
package com.dorvelio.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("RobiRemote", Context.MODE_PRIVATE)
    private val address = "C0:FF:EE:00:00:01"
    private val pass = "12:34:56:78:9A:BC"

    /**
     * Runs before every test, so a test that needs missing permissions or an adapter that is off
     * undoes this itself.
     */
    @Before
    fun phone() = phoneWithBluetooth()

    @Test
    fun startShowsTheScreenWithNothingPaired() {
        // Robolectric starts each test with a fresh application, so no pairing is saved here and
        // the screen has nothing to reconnect to.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("РОБИ.Техник").assertExists()
        compose.onNodeWithText("Подключить другого").assertIsNotEnabled()
        compose.onNodeWithContentDescription("RobiLogo").assertExists()
        compose.onNodeWithText("Статус: Нет спаренных устройств").assertExists()
        assertEquals("logo", context.resources.getResourceEntryName(R.drawable.logo))
    }

    @Test
    fun bluetoothBoxAsksForPermissionsThenShowsTheScreen() {
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Only these two are taken away, so the suite assumes API 31 or later, where
        // BluetoothSampleBox asks for exactly this pair.
        shadowOf(context as Application).denyPermissions(*permissions)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("РОБИ.Техник").assertDoesNotExist()
        compose.onNodeWithText("Разрешить").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
            // Granting must come before replaying the result, because the box ignores the result
            // array and rereads the grants; replaying first would leave the prompt up.
            shadowOf(context).grantPermissions(*permissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        compose.onNodeWithText("РОБИ.Техник").assertExists()
    }

    @Test
    fun bluetoothBoxSaysWhenTheAdapterIsOff() {
        // The adapter is turned off before launch, so the box's first read of isEnabled is already
        // false and no broadcast is needed.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Bluetooth выключен").assertExists()
        compose.onNodeWithText("РОБИ.Техник").assertDoesNotExist()
    }

    @Test
    fun searchSelectsOnlyTheSavedAddress() {
        savePairing(address, "ROBI-1", pass)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Статус: Подключаюсь к ROBI-1").assertExists()
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val other = adapter.getRemoteDevice("C0:FF:EE:00:00:09")
        // Calling the callbacks directly skips the scan filter, so only ConnectToDevices's own
        // address compare keeps this other device out.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(other, null, -40, 0)) }
        compose.onNodeWithText("Статус: Подключаюсь к ROBI-1").assertExists()
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
        // Its constructor also answers scans already running, so the search started at launch now
        // finds the saved address and links.
        RobotStandIn(address, "ROBI-1")
        waitForLink(compose)
    }

    @Test
    fun linkShowsStatusCheckboxAndRssi() {
        // waitForLink lets a further second pass, so the RSSI answer, which comes 500 ms after
        // each read, is already on screen.
        launchLinked(compose, RobotStandIn(address, "ROBI-1", rssi = -61), pass)
        compose.onNodeWithText("Статус: Связался с ROBI-1 C0:FF:EE:00:00:01").assertExists()
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNodeWithText("RSSI:-61").assertExists()
    }

    @Test
    fun passIsSentAndRetriedOnceWhenRefused() {
        val robot = RobotStandIn(address, "ROBI-1", writeResult = BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        launchLinked(compose, robot, pass)
        assertTrue(robot.received.isEmpty())
        // A result of 0 makes the next write succeed, and advancing 250 ms lets the app's retry of
        // the pass run, which the robot then records.
        shadowOf(robot.gatt).setWriteCharacteristicResult(0)
        compose.mainClock.advanceTimeBy(250)
        await(compose) { robot.received.contains(pass) }
    }

    @Test
    fun repliesShapedLikeAnAddressAreSavedOnce() {
        val robot = RobotStandIn("C0:FF:EE:00:00:02", "ROBI-2")
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // The screen is composed straight from the device, skipping the search, and nothing is
            // saved beforehand.
            it.setContent { ConnectDeviceScreen(robot.device) { _, _ -> } }
        }
        waitForLink(compose)
        robot.send("OK")
        compose.waitForIdle()
        assertNull(prefs.getString("bondRemoteAddr", null))
        robot.send("AB:CD:EF:01:23:45")
        compose.waitForIdle()
        assertEquals(robot.address, prefs.getString("bondRemoteAddr", null))
        assertEquals("AB:CD:EF:01:23:45", prefs.getString("bondAuthPass", null))
        assertEquals("ROBI-2", prefs.getString("bondName", null))
        // A second address-shaped reply must leave the first pass in place, which is what saved
        // once means here.
        robot.send("11:22:33:44:55:66")
        compose.waitForIdle()
        assertEquals("AB:CD:EF:01:23:45", prefs.getString("bondAuthPass", null))
    }

    @Test
    fun gamepadWritesSixBytesAsHex() {
        val robot = RobotStandIn(address, "ROBI-1")
        launchLinked(compose, robot, pass)
        val left = compose.onAllNodesWithText("<")[0]
        // down without up holds the first < button, and the up below releases it, which must write
        // all zeros.
        left.performTouchInput { down(center) }
        await(compose) { robot.received.last() == "000000008000" }
        left.performTouchInput { up() }
        await(compose) { robot.received.last() == "000000000000" }
        // the pad resends every 200 ms, but the same data at most once a second
        val writes = robot.received.size
        compose.mainClock.advanceTimeBy(600)
        assertEquals(writes, robot.received.size)
        // Advancing the compose clock alone gave no write, so a real second is slept before the
        // next 200 ms tick resends the unchanged data.
        Thread.sleep(1000)
        compose.mainClock.advanceTimeBy(200)
        await(compose) { robot.received.size > writes }
        val dot = compose.onAllNodesWithContentDescription("JoyStickDot")[0]
        dot.performTouchInput {
            down(center)
            moveBy(Offset(60f, 0f))
        }
        // A 60 px drag to the right must make the first byte a positive value below 128.
        await(compose) { robot.received.last().substring(0, 2).toInt(16) in 1..127 }
        // a cancelled drag puts the stick back, as an ended one does
        dot.performTouchInput { cancel() }
        await(compose) { robot.received.last().startsWith("00") }
        // a drag that comes back to the very centre, past the touch slop
        dot.performTouchInput {
            down(center)
            moveBy(Offset(60f, 0f))
            // With touch slop s, the pointer ends s px right of centre: 60 − s past the slop, then
            // s − 60, so the movement beyond the slop sums to zero.
            moveBy(Offset(viewConfiguration.touchSlop - 60f, 0f))
        }
        await(compose) { robot.received.last().startsWith("00") }
    }

    @Test
    fun stopDisconnectsStartReconnectsAndADropSearchesAgain() {
        val robot = RobotStandIn(address, "ROBI-1")
        val scenario = launchLinked(compose, robot, pass)
        // CREATED stops the activity, and the app must drop the link; RESUMED brings it back.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(shadowOf(robot.gatt).isConnected)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForLink(compose)
        // Only one gatt was ever opened for the device, so resuming reconnected the existing one.
        assertEquals(listOf(robot.gatt), shadowOf(robot.device).bluetoothGatts)
        val callback = shadowOf(robot.gatt).gattCallback
        // Goes through the callback RobotStandIn installed, which forwards connection changes to
        // the app's callback.
        callback.onConnectionStateChange(robot.gatt, 0, BluetoothProfile.STATE_DISCONNECTING)
        compose.onNodeWithText("Статус: Отключаюсь...").assertExists()
        callback.onConnectionStateChange(robot.gatt, 0, BluetoothProfile.STATE_CONNECTING)
        compose.onNodeWithText("Статус: Подключаюсь...").assertExists()
        robot.drop()
        compose.onNodeWithText("Статус: Отключено").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        // Exactly two searches are expected: the one at launch and the one after the drop, so
        // stopping and resuming relinked without searching.
        assertEquals(2, ShadowLog.getLogsForTag("ConnectToDevices").count { it.msg.startsWith("startScan") })
        scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the activity must close the gatt, not just disconnect it.
        assertTrue(shadowOf(robot.gatt).isClosed)
    }

    @Test
    fun connectionStateNames() {
        assertEquals("Disconnected", BluetoothProfile.STATE_DISCONNECTED.toConnectionStateString())
        assertEquals("Connecting", BluetoothProfile.STATE_CONNECTING.toConnectionStateString())
        assertEquals("Connected", BluetoothProfile.STATE_CONNECTED.toConnectionStateString())
        assertEquals("Disconnecting", BluetoothProfile.STATE_DISCONNECTING.toConnectionStateString())
        // Any value outside the four profile states falls back to N/A.
        assertEquals("N/A", 7.toConnectionStateString())
    }
}

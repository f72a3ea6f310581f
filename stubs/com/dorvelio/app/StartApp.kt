/*
 * The start command's runner (README): not part of the app. It starts MainActivity under
 * Robolectric with a saved pairing and the robot stand-in answering, prints the screen, presses
 * one gamepad button and prints what the robot received. Surefire runs it only when named.
 */
package com.dorvelio.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Grants the app's Bluetooth permissions and turns the phone's adapter on */
fun phoneWithBluetooth() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
}

/** Saves a pairing with a robot, as the app does when it accepts a pass */
fun savePairing(address: String, name: String, pass: String) {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("RobiRemote", Context.MODE_PRIVATE)
        .edit().putString("bondRemoteAddr", address).putString("bondName", name)
        .putString("bondAuthPass", pass).commit()
}

/** Waits until condition holds, letting the app and the main looper run as time goes by */
fun await(compose: ComposeTestRule, condition: () -> Boolean) = compose.waitUntil(5000) {
    compose.waitForIdle()
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    condition()
}

/** Waits until the app shows the link and one more RSSI answer */
fun waitForLink(compose: ComposeTestRule) {
    await(compose) { compose.onAllNodesWithText("Связался", substring = true).fetchSemanticsNodes().isNotEmpty() }
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    compose.waitForIdle()
}

/** Starts the app with a pairing for robot saved, and waits until it has linked */
fun launchLinked(compose: ComposeTestRule, robot: RobotStandIn, pass: String): ActivityScenario<MainActivity> {
    savePairing(robot.address, robot.name, pass)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForLink(compose)
    return scenario
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        phoneWithBluetooth()
        val robot = RobotStandIn("C0:FF:EE:00:00:01", "ROBI-1")
        launchLinked(compose, robot, "12:34:56:78:9A:BC")
        println(compose.onRoot().printToString())
        compose.onAllNodesWithText("<")[0].performTouchInput { down(center) }
        await(compose) { robot.received.contains("000000008000") }
        println("Robot received: ${robot.received}")
    }
}

/*
 * Drives MainActivity end to end under Robolectric, against a local GameServer that records every
 * text frame it receives. launch stores the server address in preferences, then builds the
 * activity through setup. Each controller is kept so that tearDown can take it through pause, stop
 * and destroy. Touches are sent to the surface at the rectangles it laid out. awaitFrame matches
 * server frames by substring and skips the others. waitFor runs the main looper, because the
 * client's callbacks are delivered there.
 */
package com.lanbetor.remotegamepad

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.lanbetor.remotegamepad.ui.GamepadMode
import com.lanbetor.remotegamepad.ui.GamepadSurfaceView
import com.lanbetor.remotegamepad.ui.LeverAction
import com.lanbetor.remotegamepad.ui.MappableButton
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Connections get players in this order: 1, then 2, then 1. GameServer enqueues one upgrade
     * per entry, so a test can open at most three connections.
     */
    private val server = GameServer(1, 2, 1)
    private val controllers = ArrayList<ActivityController<MainActivity>>()
    /**
     * Reads the latest controller, so after a second launch the helpers act on the new activity.
     */
    private val activity get() = controllers.last().get()
    private val surface get() = activity.requireViewById<GamepadSurfaceView>(R.id.gamepadSurface)
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    /**
     * Lazy, so the shadow sensor is created only in the tests that use it.
     */
    private val accelerometer by lazy { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) }

    private fun hud(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun launch(url: String = server.url): MainActivity {
        // commit writes synchronously, so onCreate reads this address.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
            .putString(MainActivity.KEY_SERVER_URL, url).commit()
        controllers += Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    private fun launchConnected() {
        launch()
        waitFor { hud(R.id.tvStatus) == app.getString(R.string.status_connected) }
        // Consumes the first full frame, so later awaitFrame calls see only frames sent after the
        // connection.
        server.awaitFrame("TriggerL")
    }

    /** Tilts the phone by [degrees] about its long axis, as the accelerometer sees it. */
    private fun tilt(degrees: Double) {
        val rad = Math.toRadians(degrees)
        // Splits gravity between x and z. At 0° x is 0 and z is 9.81; at 19°, sin ≈ 0.3256, so x ≈
        // -3.19.
        val values = floatArrayOf((-9.81 * sin(rad)).toFloat(), 0f, (9.81 * cos(rad)).toFloat())
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
    }

    private fun settingsItem(index: Int): AlertDialog {
        // Pressing and releasing CONFIG opens the settings list. Clicking an item opens the next
        // dialog, and that dialog is returned.
        surface.press("CONFIG")
        surface.release()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @After
    fun tearDown() {
        // Each launched activity is taken down, so its client closes before the server stops.
        controllers.forEach { it.pause().stop().destroy() }
        server.server.shutdown()
    }

    @Test
    fun launchOpensFullScreenLandscapeRaceScreenWithHud() {
        // Uses an address other than the test server, so no slot arrives and the badge keeps its
        // placeholder.
        launch("ws://127.0.0.1:1/ws")
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(GamepadMode.RACE, surface.mode)
        assertEquals("P–", hud(R.id.tvPlayerBadge))
        assertEquals("Modo: CORRIDA", hud(R.id.tvModeToggle))
        assertEquals("ws://127.0.0.1:1/ws", hud(R.id.tvServerUrl))
        assertTrue(hud(R.id.tvStatus).isNotEmpty())
        // No orientation sensor here, so the wheel says the sensor is missing.
        assertEquals(false, surface.field("sensorAvailable"))
    }

    @Test
    fun connectionShowsStatusAndRateAndPausesAndResumes() {
        launchConnected()
        surface.press("START")
        surface.release()
        server.awaitFrame(pressed("BtnStart", false))
        // One second of looper time runs a single tick. It counts 2 frames, the START press and
        // its release, both sent after the baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Conectado · 2 fps", hud(R.id.tvStatus))

        // Pausing closes the client, which reports IDLE, shown as Offline. Resuming opens a second
        // connection, which gets player 2.
        controllers.last().pause()
        waitFor { hud(R.id.tvStatus) == "Offline" }
        controllers.last().resume()
        waitFor { hud(R.id.tvStatus) == "Conectado" }
        // The encoder was reset, so the new connection gets a full frame again.
        server.awaitFrame("\"axes\"", pressed("BtnA", false), pressed("BtnBack", false))
    }

    @Test
    fun serverSlotsShowOnTheBadgeInThePlayersColours() {
        val url = server.url
        // Both launches use the same server. The first connection gets player 1 and the second
        // gets player 2, while the earlier activity stays open until tearDown.
        for ((player, colour) in listOf(1 to R.color.player_one, 2 to R.color.player_two)) {
            launch(url)
            waitFor { hud(R.id.tvPlayerBadge) == "P$player" }
            val badge = activity.requireViewById<TextView>(R.id.tvPlayerBadge).background as GradientDrawable
            assertEquals(app.getColor(colour), badge.color!!.defaultColor)
        }
    }

    @Test
    fun raceLeversSendTheirMappedOutputs() {
        launchConnected()
        // Full forward travel on the left lever sends its default output, TriggerL at full value.
        surface.moveLever(left = true, travel = 1f)
        server.awaitFrame("""{"name":"TriggerL","value":1.0000,"pressed":true}""")
        surface.release()
        server.awaitFrame("""{"name":"TriggerL","value":0.0000,"pressed":false}""")
        // A light press one step above the dead zone is sent, and so is its release.
        surface.moveLever(left = true, travel = 0.153f)
        // 0.0039 is 1/255 rounded to four places, the smallest trigger step above zero.
        server.awaitFrame("""{"name":"TriggerL","value":0.0039,"pressed":true}""")
        surface.release()
        server.awaitFrame("""{"name":"TriggerL","value":0.0000,"pressed":false}""")
        surface.moveLever(left = false, travel = 1f)
        server.awaitFrame("""{"name":"TriggerR","value":1.0000,"pressed":true}""")
        surface.release()
        surface.moveLever(left = true, travel = -1f)
        // Pulling the left lever back sends both mapped buttons, and awaitFrame requires them in
        // the same frame.
        server.awaitFrame(pressed("BtnShoulderL"), pressed("BtnX"))
        surface.release()
        surface.moveLever(left = false, travel = -1f)
        server.awaitFrame(pressed("BtnA"))
    }

    @Test
    fun tiltSteersTheWheelAndSendsTheAxis() {
        // The sensor must be added before launch, so the engine finds it when the activity is
        // created.
        shadowOf(sensorManager).addSensor(accelerometer)
        launchConnected()
        assertEquals(true, surface.field("sensorAvailable"))
        assertEquals(false, surface.field("calibrated"))
        // The first sample calibrates the wheel and sets zero at 0°.
        tilt(0.0)
        assertEquals(true, surface.field("calibrated"))
        // 19° from zero gives half lock. So -40° is past full lock in the other direction and is
        // sent as -1.0.
        tilt(19.0)
        server.awaitFrame("\"x\":0.5000")
        assertEquals(0.5f, surface.field("steering") as Float, 0.001f)
        tilt(-40.0)
        server.awaitFrame("\"x\":-1.0000")
    }

    @Test
    fun centerRecalibratesTheWheel() {
        shadowOf(sensorManager).addSensor(accelerometer)
        launchConnected()
        tilt(0.0)
        tilt(19.0)
        server.awaitFrame("\"x\":0.5000")
        // CENTER recalibrates: steering goes out as 0 and the wheel is uncalibrated until the next
        // sample. That sample, 19°, becomes the new zero, so 38° gives 0.5 again.
        surface.press("CENTER")
        assertEquals("Volante recentralizado", ShadowToast.getTextOfLatestToast())
        server.awaitFrame("\"x\":0.0000")
        assertEquals(false, surface.field("calibrated"))
        tilt(19.0)
        tilt(38.0)
        server.awaitFrame("\"x\":0.5000")
    }

    @Test
    fun raceButtonsAreSent() {
        launchConnected()
        // Each race-mode control pairs with the button name sent to the server, checked for both
        // press and release.
        for ((control, name) in listOf("CAMERA" to "BtnY", "START" to "BtnStart", "BACK" to "BtnBack")) {
            surface.press(control)
            server.awaitFrame(pressed(name))
            surface.release()
            server.awaitFrame(pressed(name, false))
        }
    }

    @Test
    fun modeToggleSwitchesModeLabelAndToasts() {
        launchConnected()
        // The click reaches surface.toggleMode, and the change comes back through onModeToggled,
        // which updates the label and shows the toast.
        activity.requireViewById<TextView>(R.id.tvModeToggle).performClick()
        assertEquals(GamepadMode.MENU, surface.mode)
        assertEquals("Modo: MENU", hud(R.id.tvModeToggle))
        assertEquals("Modo menu", ShadowToast.getTextOfLatestToast())
        // The mode switch sends a full frame, which includes the released d-pad.
        server.awaitFrame(pressed("Dpad_Up", false))
        activity.requireViewById<TextView>(R.id.tvModeToggle).performClick()
        assertEquals("Modo: CORRIDA", hud(R.id.tvModeToggle))
        assertEquals("Modo corrida", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuPadSendsEveryControl() {
        launchConnected()
        surface.toggleMode()
        val controls = listOf(
            "DPAD_UP" to pressed("Dpad_Up"), "DPAD_DOWN" to pressed("Dpad_Down"),
            "DPAD_LEFT" to pressed("Dpad_Left"), "DPAD_RIGHT" to pressed("Dpad_Right"),
            "BTN_A" to pressed("BtnA"), "BTN_B" to pressed("BtnB"), "BTN_X" to pressed("BtnX"),
            "BTN_Y" to pressed("BtnY"), "SHOULDER_L" to pressed("BtnShoulderL"),
            "SHOULDER_R" to pressed("BtnShoulderR"), "START" to pressed("BtnStart"),
            "BACK" to pressed("BtnBack"),
            "TRIGGER_L" to """{"name":"TriggerL","value":1.0000,"pressed":true}""",
            "TRIGGER_R" to """{"name":"TriggerR","value":1.0000,"pressed":true}""",
        )
        for ((control, expected) in controls) {
            surface.press(control)
            // Release frames are not awaited, because awaitFrame skips frames that do not match.
            server.awaitFrame(expected)
            surface.release()
        }
    }

    @Test
    fun droppedServerShowsReconnecting() {
        launchConnected()
        // Stopping the server drops the link, and the client moves to RECONNECTING.
        server.server.shutdown()
        waitFor { hud(R.id.tvStatus) == "Reconectando…" }
    }

    @Test
    fun onboardingShowsOnFirstLaunchOnly() {
        launch("ws://127.0.0.1:1/ws")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.requireViewById<android.view.View>(R.id.btnOnboardingAck).performClick()
        assertFalse(dialog.isShowing)
        // The onboarding flag survives in preferences, so the second launch must add no shown
        // dialog.
        val shown = ShadowDialog.getShownDialogs().size
        launch("ws://127.0.0.1:1/ws")
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun serverAddressIsValidatedSavedAndConnectedTo() {
        launch("ws://127.0.0.1:1/ws")
        // An empty address, an http scheme and a ws address without a host must each be refused.
        for (bad in listOf("", "http://127.0.0.1:5002/ws", "ws://")) {
            val dialog = settingsItem(0)
            // The field is prefilled with the current address, which shows the earlier bad input
            // changed nothing.
            assertEquals("ws://127.0.0.1:1/ws", (shadowOf(dialog).view as EditText).text.toString())
            (shadowOf(dialog).view as EditText).setText(bad)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // AlertDialog button clicks reach their listener through a posted message, so the
            // looper is run before the toast is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Endereço inválido: use ws:// ou wss://", ShadowToast.getTextOfLatestToast())
            assertEquals("ws://127.0.0.1:1/ws", hud(R.id.tvServerUrl))
        }
        val url = server.url
        val dialog = settingsItem(0)
        (shadowOf(dialog).view as EditText).setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { hud(R.id.tvStatus) == "Conectado" }
        assertEquals(url, hud(R.id.tvServerUrl))
        // A new connection gets a full frame, which carries the axes.
        server.awaitFrame("\"axes\"")
        val saved = app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString(MainActivity.KEY_SERVER_URL, null)
        assertEquals(url, saved)
    }

    @Test
    fun leverRebindingAppliesAtOnceAndIsRestored() {
        launchConnected()
        // Item 1 + ordinal opens the lever dialog for LEFT_UP. The button is then picked by its
        // ordinal, matching a list built in entries order.
        shadowOf(settingsItem(1 + LeverAction.LEFT_UP.ordinal)).clickOnItem(MappableButton.BTN_B.ordinal)
        surface.moveLever(left = true, travel = 1f)
        server.awaitFrame(pressed("BtnB"))
        surface.release()
        // The second activity loads the saved mapping. Only LEFT_UP changed, so RIGHT_UP keeps
        // TRIGGER_R.
        launch()
        assertEquals(MappableButton.BTN_B, surface.leverMapping[LeverAction.LEFT_UP])
        assertEquals(MappableButton.TRIGGER_R, surface.leverMapping[LeverAction.RIGHT_UP])
    }
}

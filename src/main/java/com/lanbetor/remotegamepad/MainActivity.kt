/*
 * Wires the gamepad surface, the tilt steering engine, a frame encoder and a WebSocket client into
 * one screen, and keeps a HUD of player slot, mode, server address and link status. Frames come
 * from two paths. Surface changes arrive through onStateChanged(ControllerState), and each
 * steering sample updates the surface and then sends a snapshot of its whole state. Whatever
 * encode returns that is not null goes to client.send. Client state callbacks set the status text,
 * and on each CONNECTED the encoder is reset and a one-second rate tick starts. The server address
 * and lever mapping are read from preferences in onCreate and written back when the settings
 * dialogs change them.
 */
package com.lanbetor.remotegamepad

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.lanbetor.remotegamepad.net.GamepadFrameEncoder
import com.lanbetor.remotegamepad.net.GamepadWebSocketClient
import com.lanbetor.remotegamepad.sensor.GyroSteeringEngine
import com.lanbetor.remotegamepad.ui.ControllerState
import com.lanbetor.remotegamepad.ui.GamepadMode
import com.lanbetor.remotegamepad.ui.GamepadSurfaceView
import com.lanbetor.remotegamepad.ui.LeverAction
import com.lanbetor.remotegamepad.ui.LeverMappingStore
import com.lanbetor.remotegamepad.ui.MappableButton

/**
 * Tela do controle: liga o painel, o volante por inclinação, o codificador de frames e o
 * cliente WebSocket, e preenche o HUD com o jogador, o modo, o servidor e o status.
 */
class MainActivity : Activity(), GamepadSurfaceView.Listener, GamepadWebSocketClient.Listener {

    private lateinit var surface: GamepadSurfaceView
    private lateinit var tvPlayerBadge: TextView
    private lateinit var tvModeToggle: TextView
    private lateinit var tvServerUrl: TextView
    private lateinit var tvStatus: TextView
    private lateinit var steeringEngine: GyroSteeringEngine
    private lateinit var client: GamepadWebSocketClient

    private val encoder = GamepadFrameEncoder()
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * Address used for connecting and shown in the HUD; replaced only from preferences in onCreate
     * or by applyServerUrl after it passes its check.
     */
    private var serverUrl = DEFAULT_SERVER_URL

    // Enquanto conectado, mostra a cada segundo quantos frames saíram no último segundo.
    private val rateHandler = Handler(Looper.getMainLooper())
    /**
     * Value of client.sentFrames at the previous tick, so each tick shows a difference rather than
     * the running total.
     */
    private var lastSentFrames = 0L
    private val rateTick = object : Runnable {
        override fun run() {
            val sent = client.sentFrames.get()
            // Example: 120 frames counted at the last tick and 150 now shows 30.
            tvStatus.text = getString(R.string.status_with_rate, (sent - lastSentFrames).toInt())
            lastSentFrames = sent
            // Reposts itself, so the chain runs until removeCallbacks in onStateChanged or
            // onDestroy.
            rateHandler.postDelayed(this, RATE_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        surface = requireViewById(R.id.gamepadSurface)
        tvPlayerBadge = requireViewById(R.id.tvPlayerBadge)
        tvModeToggle = requireViewById(R.id.tvModeToggle)
        tvServerUrl = requireViewById(R.id.tvServerUrl)
        tvStatus = requireViewById(R.id.tvStatus)

        // A stored address wins; with no stored key the default is used.
        serverUrl = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
        surface.setLeverMapping(LeverMappingStore.load(this))
        surface.setServerLabel(serverUrl)
        tvServerUrl.text = serverUrl
        // Sets the label from the starting mode; later switches arrive through onModeToggled.
        updateModeToggle(surface.mode)
        tvModeToggle.setOnClickListener { surface.toggleMode() }

        // The sample is applied to the surface before the snapshot is taken, so the encoded state
        // carries the new steering value.
        steeringEngine = GyroSteeringEngine(this) { sample ->
            surface.setSteering(sample.steering, sample.angleDeg, sample.calibrated)
            sendState(surface.snapshotState())
        }
        // The surface is told whether the engine found a sensor; a null sensor means the device
        // has none.
        surface.setSensorAvailable(steeringEngine.sensor != null)
        client = GamepadWebSocketClient(this)
        surface.setListener(this)
        // Connects with the stored address; progress comes back through onStateChanged(State,
        // String?).
        client.connect(serverUrl)

        // Only the acknowledge button stores the flag, so closing the dialog any other way shows
        // it again on the next launch.
        if (!prefs.getBoolean(KEY_ONBOARDING_SEEN, false)) showOnboarding()
    }

    override fun onResume() {
        super.onResume()
        // Steering and the connection run only while the activity is in front, and onPause stops
        // both.
        steeringEngine.start()
        client.resume()
    }

    override fun onPause() {
        steeringEngine.stop()
        client.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The tick reads client.sentFrames and reposts itself, so it is removed before the client
        // shuts down.
        rateHandler.removeCallbacks(rateTick)
        client.shutdown()
        super.onDestroy()
    }

    private fun sendState(state: ControllerState) {
        // encode gives null when the state has nothing new to send, and then no frame goes out.
        encoder.encode(state)?.let { client.send(it) }
    }

    override fun onStateChanged(state: ControllerState) = sendState(state)

    override fun onCalibrateRequested() {
        steeringEngine.recalibrate()
        toast(R.string.calibrated_toast)
    }

    override fun onSettingsRequested() {
        val actions = LeverAction.entries
        // Item 0 is always the server address, and lever actions follow in entries order. The
        // click handler undoes this with which - 1, so which = 3 picks actions[2].
        val items = listOf(getString(R.string.server_label_format, serverUrl)) +
            actions.map { "${it.label}: ${surface.leverMapping[it].label}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_dialog_title)
            .setItems(items.toTypedArray()) { _, which ->
                if (which == 0) showServerDialog() else showLeverDialog(actions[which - 1])
            }
            .show()
    }

    override fun onModeToggled(mode: GamepadMode) {
        updateModeToggle(mode)
        toast(if (mode.isMenu) R.string.mode_switched_menu else R.string.mode_switched_race)
    }

    override fun onStateChanged(state: GamepadWebSocketClient.State, detail: String?) {
        // Every state change cancels the pending tick first, so only one tick chain runs and it
        // runs only while CONNECTED.
        rateHandler.removeCallbacks(rateTick)
        tvStatus.setText(
            when (state) {
                GamepadWebSocketClient.State.IDLE -> R.string.status_offline
                GamepadWebSocketClient.State.CONNECTING -> R.string.status_connecting
                GamepadWebSocketClient.State.CONNECTED -> R.string.status_connected
                GamepadWebSocketClient.State.RECONNECTING -> R.string.status_reconnecting
                GamepadWebSocketClient.State.FAILED -> R.string.status_failed
            }
        )
        if (state == GamepadWebSocketClient.State.CONNECTED) {
            // Each (re)connection starts with a full frame, so the server knows the whole state.
            encoder.reset()
            sendState(surface.snapshotState())
            // The baseline is taken after the full frame, so the first tick counts only frames
            // sent after it.
            lastSentFrames = client.sentFrames.get()
            rateHandler.postDelayed(rateTick, RATE_INTERVAL_MS)
        }
    }

    override fun onSlotAssigned(player: Int) {
        tvPlayerBadge.text = getString(R.string.player_badge_format, player)
        // Player 1 gets its own background; any other number gets the second one.
        tvPlayerBadge.setBackgroundResource(
            if (player == 1) R.drawable.bg_badge_p1 else R.drawable.bg_badge_p2
        )
    }

    private fun updateModeToggle(mode: GamepadMode) {
        val name = getString(if (mode.isMenu) R.string.mode_menu else R.string.mode_race)
        tvModeToggle.text = getString(R.string.mode_toggle_format, name)
    }

    private fun showOnboarding() {
        val dialog = AlertDialog.Builder(this).setView(R.layout.dialog_onboarding).show()
        dialog.requireViewById<View>(R.id.btnOnboardingAck).setOnClickListener {
            prefs.edit().putBoolean(KEY_ONBOARDING_SEEN, true).apply()
            dialog.dismiss()
        }
    }

    private fun showServerDialog() {
        val input = EditText(this).apply {
            setHint(R.string.dlg_server_hint)
            setText(serverUrl)
            // Text input with the URI variation, so the keyboard suits an address.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.dlg_server_title)
            .setView(input)
            .setPositiveButton(R.string.dlg_server_ok) { _, _ -> applyServerUrl(input.text.toString().trim()) }
            .setNegativeButton(R.string.dlg_server_cancel, null)
            .show()
    }

    /** Só aceita ws:// ou wss:// com host; qualquer outro endereço não muda nada. */
    private fun applyServerUrl(url: String) {
        val uri = Uri.parse(url)
        if (uri.scheme !in listOf("ws", "wss") || uri.host.isNullOrEmpty()) {
            toast(R.string.invalid_url_toast)
            return
        }
        serverUrl = url
        prefs.edit().putString(KEY_SERVER_URL, url).apply()
        tvServerUrl.text = url
        surface.setServerLabel(url)
        // Reconnects to the new address; the status follows through onStateChanged.
        client.connect(url)
    }

    private fun showLeverDialog(action: LeverAction) {
        val buttons = MappableButton.entries
        AlertDialog.Builder(this)
            .setTitle(action.label)
            .setItems(buttons.map { it.label }.toTypedArray()) { _, which ->
                val mapping = surface.leverMapping.with(action, buttons[which])
                surface.setLeverMapping(mapping)
                LeverMappingStore.save(this, mapping)
            }
            .show()
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    companion object {
        // Public so that callers can preset the server address in preferences before the activity
        // starts.
        const val PREFS_NAME = "remote_gamepad"
        const val KEY_SERVER_URL = "server_url"
        private const val KEY_ONBOARDING_SEEN = "onboarding_seen"
        private const val DEFAULT_SERVER_URL = "ws://192.168.18.131:5002/ws"
        // Tick period; since it is one second, the count shown is frames per second.
        private const val RATE_INTERVAL_MS = 1_000L
    }
}

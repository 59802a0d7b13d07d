package com.lanbetor.remotegamepad.net

import com.lanbetor.remotegamepad.ui.ControllerState
import com.lanbetor.remotegamepad.ui.GamepadMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Monta frames JSON do protocolo WS: TriggerL=freio, TriggerR=gás; o volante vai
 * em "axes" e os botões em "buttons". Só envia o que mudou desde o último frame.
 */
class GamepadFrameEncoder {

    private var previous: ControllerState? = null

    /** Esquece o último estado enviado; o próximo frame sai completo. */
    fun reset() {
        previous = null
    }

    /** Retorna o JSON a enviar ou null se nada mudou acima do deadzone. */
    fun encode(state: ControllerState): String? {
        // A state from another mode counts as no previous state, so the first frame after a mode
        // switch carries the axis and every button.
        val prev = previous?.takeIf { it.mode == state.mode }
        val isMenu = state.mode == GamepadMode.MENU
        val steering = if (isMenu) 0f else state.steering.coerceIn(-1f, 1f)
        // In menu mode both sides are zero, so steering only goes out on a full frame there.
        val previousSteering = if (isMenu) 0f else prev?.steering?.coerceIn(-1f, 1f) ?: 0f
        val steerChanged = prev == null || abs(steering - previousSteering) >= STEER_EPSILON

        val buttons = StringBuilder(224)
        var buttonCount = 0

        fun appendRaw(name: String, valueJson: String) {
            if (buttonCount > 0) buttons.append(',')
            buttons.append("{\"name\":\"").append(name).append('"').append(valueJson).append('}')
            buttonCount++
        }

        fun addTrigger(name: String, value: Float, previousValue: Float): Boolean {
            // Both sides are quantized before comparing, so noise within one step never sends a
            // trigger unless it presses or releases it. Example: 0.7 × 255 = 178.5 rounds to 179,
            // sent as 0.7020.
            val quantized = quantizeTrigger(value)
            val previousQuantized = quantizeTrigger(previousValue)
            if (
                prev != null &&
                abs(quantized - previousQuantized) < TRIGGER_EPSILON &&
                (quantized > 0f) == (previousQuantized > 0f)
            ) return false
            // pressed is true for any value that quantizes above zero, that is from 1/510 up.
            appendRaw(name, ",\"value\":${fmt(quantized)},\"pressed\":${quantized > 0f}")
            return true
        }

        fun addButton(name: String, pressed: Boolean, previousPressed: Boolean) {
            if (prev == null || pressed != previousPressed) {
                appendRaw(name, ",\"pressed\":$pressed")
            }
        }

        fun forceButton(name: String, pressed: Boolean) {
            appendRaw(name, ",\"pressed\":$pressed")
        }

        // Triggers analógicos, quantizados em passos de 1/255.
        val brakeSent = addTrigger("TriggerL", state.brake, prev?.brake ?: 0f)
        val gasSent = addTrigger("TriggerR", state.gas, prev?.gas ?: 0f)
        addButton("BtnShoulderL", state.rearview, prev?.rearview ?: false)

        // A ordem dos botões depende do modo.
        when (state.mode) {
            // RACE and MENU emit X, A, ShoulderR and B in different orders.
            GamepadMode.RACE -> {
                addButton("BtnX", state.btnX, prev?.btnX ?: false)
                addButton("BtnA", state.turbo, prev?.turbo ?: false)
                addButton("BtnShoulderR", state.shoulderR, prev?.shoulderR ?: false)
                addButton("BtnB", state.btnB, prev?.btnB ?: false)
            }
            GamepadMode.MENU -> {
                addButton("BtnShoulderR", state.shoulderR, prev?.shoulderR ?: false)
                addButton("BtnA", state.turbo, prev?.turbo ?: false)
                addButton("BtnB", state.btnB, prev?.btnB ?: false)
                addButton("BtnX", state.btnX, prev?.btnX ?: false)
            }
        }
        addButton("BtnY", state.camera, prev?.camera ?: false)
        addButton("BtnStart", state.start, prev?.start ?: false)
        addButton("BtnBack", state.back, prev?.back ?: false)

        // No menu, as quatro direções do D-pad são enviadas juntas sempre que o
        // frame já tiver botões ou o D-pad tiver mudado.
        if (isMenu) {
            val dpadChanged = prev == null ||
                state.dpadUp != prev.dpadUp ||
                state.dpadDown != prev.dpadDown ||
                state.dpadLeft != prev.dpadLeft ||
                state.dpadRight != prev.dpadRight
            // buttonCount already includes triggers and other buttons, so any menu frame with
            // buttons also carries all four D-pad directions with their current values.
            if (buttonCount > 0 || dpadChanged) {
                forceButton("Dpad_Up", state.dpadUp)
                forceButton("Dpad_Down", state.dpadDown)
                forceButton("Dpad_Left", state.dpadLeft)
                forceButton("Dpad_Right", state.dpadRight)
            }
        }

        // previous only advances when a frame is returned, and keeps the last sent steering and
        // triggers where the frame leaves them out, so changes below the thresholds add up against
        // the last sent state until one crosses them.
        if (!steerChanged && buttonCount == 0) return null

        val json = StringBuilder(256)
        json.append('{')
        var first = true

        if (steerChanged) {
            // Apenas o eixo X (volante); Y vai fixo em zero.
            json.append("\"axes\":{\"left_stick\":{\"x\":").append(fmt(steering)).append(",\"y\":0.000}}")
            first = false
        }
        if (buttonCount > 0) {
            if (!first) json.append(',')
            json.append("\"buttons\":[").append(buttons).append(']')
        }

        json.append('}')
        previous = state.copy(
            steering = if (steerChanged) state.steering else prev?.steering ?: 0f,
            brake = if (brakeSent) state.brake else prev?.brake ?: 0f,
            gas = if (gasSent) state.gas else prev?.gas ?: 0f,
        )
        return json.toString()
    }

    private fun quantizeTrigger(value: Float): Float =
        (value.coerceIn(0f, 1f) * 255f).roundToInt() / 255f

    /** 4 casas decimais com ponto, independente do locale. */
    private fun fmt(v: Float): String = String.format(Locale.US, "%.4f", v)

    companion object {
        // Menor variação do volante que dispara um frame novo.
        private const val STEER_EPSILON = 0.0005f
        private const val TRIGGER_EPSILON = 0.0058823535f
    }
}

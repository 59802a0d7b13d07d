/*
 * Holds one immutable snapshot of the gamepad: steering and pedal values as floats, action and
 * D-pad buttons as flags, and the current mode.
 */
package com.lanbetor.remotegamepad.ui

/**
 * Estado do controle: volante, pedais e botoes de acao.
 */

data class ControllerState(
    val steering: Float = 0f,
    val brake: Float = 0f,
    val gas: Float = 0f,
    val rearview: Boolean = false,
    val turbo: Boolean = false,
    val camera: Boolean = false,
    val start: Boolean = false,
    val back: Boolean = false,
    val mode: GamepadMode = GamepadMode.RACE,
    // botoes extras (menu / acoes)
    val btnB: Boolean = false,
    val btnX: Boolean = false,
    val shoulderR: Boolean = false,
    val dpadUp: Boolean = false,
    val dpadDown: Boolean = false,
    val dpadLeft: Boolean = false,
    val dpadRight: Boolean = false,
) {
    /**
     * True only when every axis is exactly 0f and every button is released; mode is not checked,
     * so a MENU state with nothing pressed is still idle.
     */
    val isIdle: Boolean
        get() = steering == 0f &&
            brake == 0f &&
            gas == 0f &&
            !rearview &&
            !turbo &&
            !camera &&
            !start &&
            !back &&
            !btnB &&
            !btnX &&
            !shoulderR &&
            !dpadUp &&
            !dpadDown &&
            !dpadLeft &&
            !dpadRight
}

/*
 * Lists the buttons a lever position can be bound to, each with its server-side name, a trigger
 * flag and a display label.
 */
package com.lanbetor.remotegamepad.ui

/** Botao que pode ser vinculado a uma posicao da alavanca. */
enum class MappableButton(
    val serverName: String,
    val isTrigger: Boolean,
    val label: String,
) {
    TRIGGER_L("TriggerL", true, "Freio (LT)"),
    TRIGGER_R("TriggerR", true, "Acelerador (RT)"),
    BTN_A("BtnA", false, "Botão A"),
    BTN_B("BtnB", false, "Botão B"),
    BTN_X("BtnX", false, "Botão X"),
    BTN_Y("BtnY", false, "Botão Y"),
    SHOULDER_L("BtnShoulderL", false, "Botão LB"),
    SHOULDER_R("BtnShoulderR", false, "Botão RB"),
    SHOULDER_L_X("BtnShoulderL+BtnX", false, "Retrovisor (LB + X)"),
    START("BtnStart", false, "START"),
    BACK("BtnBack", false, "BACK");

    /**
     * SHOULDER_L_X expands into its two component names, BtnShoulderL and BtnX; every other button
     * yields a one-element list holding its serverName.
     */
    val serverNames: List<String>
        get() = if (this == SHOULDER_L_X) listOf("BtnShoulderL", "BtnX") else listOf(serverName)
}

package com.lanbetor.remotegamepad.ui

/** Posicoes da alavanca e chaves de persistencia. */
enum class LeverAction(val label: String) {
    LEFT_UP("Esquerda ↑"),
    LEFT_DOWN("Esquerda ↓"),
    RIGHT_UP("Direita ↑"),
    RIGHT_DOWN("Direita ↓");

    /**
     * RIGHT_DOWN gives lever_right_down; renaming a constant loses its saved binding.
     */
    val storageKey: String
        get() = "lever_${name.lowercase()}"
}

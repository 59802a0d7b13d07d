package com.lanbetor.remotegamepad.ui

/**
 * RACE = painel de jogo com volante/pedais.
 * MENU = D-pad para navegar menus.
 */
enum class GamepadMode {
    RACE,
    MENU;

    val isMenu: Boolean get() = this == MENU
    val isRace: Boolean get() = this == RACE

    /**
     * Exhaustive when: adding a mode will not compile until it is handled here.
     */
    fun toggled(): GamepadMode = when (this) {
        RACE -> MENU
        MENU -> RACE
    }
}

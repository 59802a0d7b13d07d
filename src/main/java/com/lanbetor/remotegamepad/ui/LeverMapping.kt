/*
 * Maps each lever position to a button, falls back to the default binding for any missing
 * position, and converts the map to and from string key-value pairs for persistence; each edit
 * returns a new copy.
 */
package com.lanbetor.remotegamepad.ui

/** Mapeamento editavel de cada posicao da alavanca. */
data class LeverMapping(
    val bindings: Map<LeverAction, MappableButton> = defaultBindings(),
) {
    /**
     * A position missing from bindings resolves to its default button, so a lookup never returns
     * null.
     */
    operator fun get(action: LeverAction): MappableButton =
        bindings[action] ?: DEFAULT.bindings.getValue(action)

    fun with(action: LeverAction, button: MappableButton): LeverMapping =
        copy(bindings = bindings + (action to button))

    fun toStorage(): Map<String, String> =
        bindings.entries.associate { (action, button) -> action.storageKey to button.name }

    companion object {
        /**
         * Starts from DEFAULT and overrides only positions whose stored value matches a button
         * enum name exactly; a null or unknown name keeps the default.
         */
        fun fromStorage(read: (String) -> String?): LeverMapping {
            var result = DEFAULT
            for (action in LeverAction.entries) {
                read(action.storageKey)?.let { name ->
                    MappableButton.entries.find { it.name == name }?.let { button ->
                        result = result.with(action, button)
                    }
                }
            }
            return result
        }

        val DEFAULT: LeverMapping = LeverMapping()

        private fun defaultBindings() = linkedMapOf(
            LeverAction.LEFT_UP to MappableButton.TRIGGER_L,
            LeverAction.LEFT_DOWN to MappableButton.SHOULDER_L_X,
            LeverAction.RIGHT_UP to MappableButton.TRIGGER_R,
            LeverAction.RIGHT_DOWN to MappableButton.BTN_A,
        )
    }
}

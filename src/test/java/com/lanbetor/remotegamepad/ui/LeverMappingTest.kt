/*
 * Checks that LeverMapping survives a round trip through string storage keyed per lever position,
 * and that unreadable entries fall back to defaults.
 */
package com.lanbetor.remotegamepad.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class LeverMappingTest {
    @Test
    fun storageRoundTripKeepsEveryBinding() {
        val mapping = LeverMapping.DEFAULT.with(LeverAction.RIGHT_DOWN, MappableButton.START)
        val stored = mapping.toStorage()
        // Bindings are stored by enum name under keys such as lever_right_down.
        assertEquals("START", stored["lever_right_down"])
        assertEquals(mapping, LeverMapping.fromStorage { stored[it] })
    }

    @Test
    fun unknownOrMissingNamesFallBackToTheDefault() {
        // TURBO is not read as a binding for lever_left_up, so LEFT_UP keeps its default.
        val stored = mapOf("lever_left_up" to "TURBO", "lever_right_up" to "BTN_Y")
        val mapping = LeverMapping.fromStorage { stored[it] }
        assertEquals(MappableButton.TRIGGER_L, mapping[LeverAction.LEFT_UP])
        assertEquals(MappableButton.BTN_Y, mapping[LeverAction.RIGHT_UP])
        assertEquals(MappableButton.SHOULDER_L_X, mapping[LeverAction.LEFT_DOWN])
        // An empty map also yields the defaults.
        assertEquals(MappableButton.BTN_A, LeverMapping(emptyMap())[LeverAction.RIGHT_DOWN])
    }
}

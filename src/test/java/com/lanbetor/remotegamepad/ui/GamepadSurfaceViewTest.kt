/*
 * Drives a Robolectric-hosted GamepadSurfaceView through simulated lever moves, presses, remapping
 * and mode switches, and records every ControllerState it reports. Each check reads only the last
 * recorded state, so it sees what the view emitted after the latest input.
 */
package com.lanbetor.remotegamepad.ui

import com.lanbetor.remotegamepad.moveLever
import com.lanbetor.remotegamepad.press
import com.lanbetor.remotegamepad.release
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamepadSurfaceViewTest {
    /**
     * Each state passed to onStateChanged is appended here in order.
     */
    private val states = ArrayList<ControllerState>()
    private val surface = GamepadSurfaceView(RuntimeEnvironment.getApplication()).apply {
        // The view gets fixed landscape bounds before any input is simulated.
        layout(0, 0, 1560, 720)
        setListener(object : GamepadSurfaceView.Listener {
            override fun onStateChanged(state: ControllerState) {
                states += state
            }

            override fun onCalibrateRequested() = Unit
            override fun onSettingsRequested() = Unit
            override fun onModeToggled(mode: GamepadMode) = Unit
        })
    }

    @Test
    fun leverTriggerHasADeadZoneThenRescales() {
        // Positive travel is upward: 0.1 sits in the dead zone, while 0.575 rescales to half brake
        // under the default left-up binding.
        surface.moveLever(left = true, travel = 0.1f)
        assertEquals(0f, states.last().brake, 0f)
        surface.moveLever(left = true, travel = 0.575f)
        assertEquals(0.5f, states.last().brake, 1e-3f)
        // A lever pushed down drives only its down binding.
        surface.moveLever(left = true, travel = -1f)
        assertEquals(0f, states.last().brake, 0f)
        surface.release()
        assertTrue(states.last().isIdle)
    }

    @Test
    fun leverButtonsTurnOnPastHalfTravelAsMapped() {
        // Digital bindings switch on only past half travel: -0.45 leaves them off, and -0.55 turns
        // on both rearview and btnX.
        surface.moveLever(left = true, travel = -0.45f)
        assertFalse(states.last().rearview || states.last().btnX)
        surface.moveLever(left = true, travel = -0.55f)
        assertTrue(states.last().rearview && states.last().btnX)
        surface.release()
        // A trigger bound to a down position reads that lever's downward travel.
        surface.setLeverMapping(LeverMapping.DEFAULT.with(LeverAction.LEFT_DOWN, MappableButton.TRIGGER_R))
        surface.moveLever(left = true, travel = -0.575f)
        assertEquals(0.5f, states.last().gas, 1e-3f)
        assertFalse(states.last().rearview)
    }

    @Test
    fun remappingSendsTheNewStateAtOnce() {
        // In the default mapping the right lever's down position sets turbo; remapping it updates
        // the state with no new lever input.
        surface.moveLever(left = false, travel = -1f)
        assertTrue(states.last().turbo)
        surface.setLeverMapping(surface.leverMapping.with(LeverAction.RIGHT_DOWN, MappableButton.START))
        assertTrue(states.last().start)
        assertFalse(states.last().turbo)
    }

    @Test
    fun switchingModeReleasesEverythingAndMenuIgnoresLevers() {
        surface.moveLever(left = true, travel = 1f)
        surface.setMode(GamepadMode.MENU)
        // Switching mode resets the state to a fresh one that carries only the new mode, even
        // though the lever was still held.
        assertEquals(ControllerState(mode = GamepadMode.MENU), states.last())
        surface.press("TRIGGER_L")
        assertEquals(1f, states.last().brake, 0f)
        assertEquals(0f, states.last().steering, 0f)
    }
}

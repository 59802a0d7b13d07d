/*
 * Checks GamepadFrameEncoder as a stateful delta encoder. The first encode, and the first after
 * reset, gives a full frame with the axes and every race button. Later calls give only what
 * changed, or null. Triggers are quantized to 1/255 steps, and values left out of a frame are
 * measured against the last value sent. The calls in each test depend on what the previous calls
 * sent, so their order matters.
 */
package com.lanbetor.remotegamepad.net

import com.lanbetor.remotegamepad.pressed
import com.lanbetor.remotegamepad.ui.ControllerState
import com.lanbetor.remotegamepad.ui.GamepadMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GamepadFrameEncoderTest {
    private val encoder = GamepadFrameEncoder()

    @Test
    fun onlyChangesAreSentAfterTheFirstFullFrame() {
        val full = encoder.encode(ControllerState())!!
        // The full frame starts with the axes, followed by the buttons list.
        assertTrue(full.startsWith("""{"axes":{"left_stick":{"x":0.0000,"y":0.000}},"buttons":["""))
        // Counts occurrences of the name key: race mode sends 10 buttons.
        assertEquals(10, full.split("\"name\"").size - 1)
        // The same state again has nothing new, so encode returns null.
        assertNull(encoder.encode(ControllerState()))
        assertEquals("""{"buttons":[${pressed("BtnY")}]}""", encoder.encode(ControllerState(camera = true)))
        // Steering below its threshold adds up against the last sent value.
        assertNull(encoder.encode(ControllerState(camera = true, steering = 0.0003f)))
        // 0.25 is compared with the last sent value, 0, not with the 0.0003 that was left out.
        assertEquals(
            """{"axes":{"left_stick":{"x":0.2500,"y":0.000}}}""",
            encoder.encode(ControllerState(camera = true, steering = 0.25f)),
        )
        encoder.reset()
        // After reset, the same state gives a full frame again, the same length as the first.
        assertEquals(full.length, encoder.encode(ControllerState())!!.length)
    }

    @Test
    fun triggersAreQuantizedAndClamped() {
        encoder.encode(ControllerState())
        // 0.7 × 255 = 178.5, which rounds to step 179, and 179/255 = 0.7020.
        assertEquals(
            """{"buttons":[{"name":"TriggerL","value":0.7020,"pressed":true}]}""",
            encoder.encode(ControllerState(brake = 0.7f)),
        )
        // Noise within a step sends nothing.
        assertNull(encoder.encode(ControllerState(brake = 0.701f)))
        // gas 3 is clamped to 1.0; brake did not change, so it is left out.
        assertEquals(
            """{"buttons":[{"name":"TriggerR","value":1.0000,"pressed":true}]}""",
            encoder.encode(ControllerState(brake = 0.701f, gas = 3f)),
        )
        // 0.001 × 255 ≈ 0.26 rounds to step 0, so the left trigger is released.
        assertTrue(encoder.encode(ControllerState(brake = 0.001f, gas = 1f))!!.contains("\"value\":0.0000,\"pressed\":false"))
        // A trigger held one step above zero is released by the next frame.
        encoder.encode(ControllerState(gas = 1f / 255f))
        assertEquals(
            """{"buttons":[{"name":"TriggerR","value":0.0000,"pressed":false}]}""",
            encoder.encode(ControllerState()),
        )
    }

    @Test
    fun valuesLeftOutOfAFrameAddUpAgainstTheLastSentOne() {
        // Sets brake at step 100 as the last sent value.
        encoder.encode(ControllerState(brake = 100f / 255f))
        // The trigger moves one step per frame while steering sends frames.
        val frames = (1..2).map { encoder.encode(ControllerState(steering = it / 10f, brake = (100 + it) / 255f)) }
        // The second frame carries brake step 102, and 102/255 = 0.4000 exactly.
        assertEquals(
            """{"axes":{"left_stick":{"x":0.2000,"y":0.000}},"buttons":[{"name":"TriggerL","value":0.4000,"pressed":true}]}""",
            frames[1],
        )
        // Steering below its threshold goes out with a button, then adds up.
        encoder.encode(ControllerState(brake = 0.4f, steering = 0.2003f, camera = true))
        assertTrue(encoder.encode(ControllerState(brake = 0.4f, steering = 0.2006f, camera = true))!!.contains("0.2006"))
    }

    @Test
    fun aModeSwitchSendsAFullFrameWithoutSteeringInMenu() {
        // Mode switch: the menu frame is a full frame with x at 0, even though the steering input
        // is 0.5.
        encoder.encode(ControllerState(steering = 0.5f))
        val menu = encoder.encode(ControllerState(steering = 0.5f, mode = GamepadMode.MENU))!!
        assertTrue(menu.contains(""""x":0.0000"""))
        assertTrue(menu.contains(pressed("Dpad_Right", false)))
        // In menu mode a change in steering alone sends nothing.
        assertNull(encoder.encode(ControllerState(steering = -0.5f, mode = GamepadMode.MENU)))
    }

    @Test
    fun menuSendsTheWholeDpadWithEveryButtonFrame() {
        encoder.encode(ControllerState(mode = GamepadMode.MENU))
        // Pressing one direction sends all four d-pad buttons.
        val up = encoder.encode(ControllerState(mode = GamepadMode.MENU, dpadUp = true))!!
        assertEquals(
            """{"buttons":[${pressed("Dpad_Up")},${pressed("Dpad_Down", false)},""" +
                """${pressed("Dpad_Left", false)},${pressed("Dpad_Right", false)}]}""",
            up,
        )
        // In menu mode turbo is sent as BtnA. The button frame carries the whole d-pad again, with
        // no axes.
        val a = encoder.encode(ControllerState(mode = GamepadMode.MENU, dpadUp = true, turbo = true))!!
        assertTrue(a.startsWith("""{"buttons":[${pressed("BtnA")},${pressed("Dpad_Up")}"""))
        assertFalse(a.contains("axes"))
    }
}

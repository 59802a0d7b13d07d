/*
 * Tests the pure steering helpers: turning a tilt angle into steering with a dead zone and a
 * clamp, wrapping angles, reading roll from gravity, and measuring twist between two rotation
 * matrices.
 */
package com.lanbetor.remotegamepad.sensor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SteeringMathTest {
    @Test
    fun deadZoneThenLinearThenClamped() {
        // Small angles on either side of zero give exactly 0, 19 degrees gives half steering with
        // its sign kept, and angles past full lock clamp to ±1.
        assertEquals(0f, SteeringMath.steeringFromAngle(3f), 0f)
        assertEquals(0f, SteeringMath.steeringFromAngle(-2f), 0f)
        assertEquals(0.5f, SteeringMath.steeringFromAngle(19f), 1e-6f)
        assertEquals(-0.5f, SteeringMath.steeringFromAngle(-19f), 1e-6f)
        assertEquals(1f, SteeringMath.steeringFromAngle(40f), 0f)
        assertEquals(-1f, SteeringMath.steeringFromAngle(-90f), 0f)
        // Equal second and third arguments are rejected.
        assertThrows(IllegalArgumentException::class.java) { SteeringMath.steeringFromAngle(10f, 5f, 5f) }
    }

    @Test
    fun anglesWrapIntoMinus180To180() {
        assertEquals(170f, SteeringMath.normalizeAngleDeg(-190f), 1e-4f)
        // -180 comes back as +180, so -180 itself lies outside the range; -340 wraps to 20.
        assertEquals(180f, SteeringMath.normalizeAngleDeg(-180f), 0f)
        assertEquals(-160f, SteeringMath.normalizeAngleDeg(200f), 1e-4f)
        assertEquals(20f, SteeringMath.normalizeAngleDeg(-170f - 170f), 1e-4f)
        // Twist is negated to give the steering angle.
        assertEquals(-30f, SteeringMath.steerAngleFromTwist(30f), 0f)
    }

    @Test
    fun tiltIsReadFromGravityAndRotation() {
        // Near-zero gravity components give 0 roll, while equal components of 5 give -45 degrees.
        assertEquals(0f, SteeringMath.rollFromAccelerometer(0.05f, 0.05f), 0f)
        assertEquals(-45f, SteeringMath.rollFromAccelerometer(5f, 5f), 1e-4f)
        val identity = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        // The screen turned 30 degrees about its own axis.
        val c = Math.cos(Math.toRadians(30.0)).toFloat()
        val s = Math.sin(Math.toRadians(30.0)).toFloat()
        // Row-major rotation of 30 degrees about the z axis.
        val turned = floatArrayOf(c, -s, 0f, s, c, 0f, 0f, 0f, 1f)
        assertEquals(30f, SteeringMath.relativeTwistDegrees(identity, turned), 1e-3f)
        assertEquals(0f, SteeringMath.relativeTwistDegrees(turned, turned), 1e-3f)
    }
}

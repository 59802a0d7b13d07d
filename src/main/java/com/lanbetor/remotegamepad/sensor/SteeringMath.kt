package com.lanbetor.remotegamepad.sensor

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Funções puras do volante (sem dependência do Android).
 */
object SteeringMath {
    const val DEFAULT_DEAD_ZONE_DEG = 3f
    const val DEFAULT_MAX_ANGLE_DEG = 35f

    /**
     * Ângulo relativo (graus) de `baseline` até `current` em torno do eixo da tela,
     * a partir de matrizes de rotação 3×3.
     */
    fun relativeTwistDegrees(baseline: FloatArray, current: FloatArray): Float {
        require(baseline.size >= 9) { "baseline precisa de 9 elementos" }
        require(current.size >= 9) { "current precisa de 9 elementos" }
        // These are the projections of the current X axis onto the baseline Y axis (z) and X axis
        // (x). Identical matrices give z = 0 and x = 1, so the result is 0°.
        val z =
            baseline[1] * current[0] + baseline[4] * current[3] + baseline[7] * current[6]
        val x =
            baseline[0] * current[0] + baseline[3] * current[3] + baseline[6] * current[6]
        return Math.toDegrees(atan2(z.toDouble(), x.toDouble())).toFloat()
    }

    /** Inverte o sinal do twist e normaliza para (-180, 180]. */
    fun steerAngleFromTwist(twistDeg: Float): Float = normalizeAngleDeg(-twistDeg)

    /**
     * Zona morta, depois sinal(θ) × (|θ| − deadZone) / (max − deadZone), limitado a 0..1.
     */
    fun steeringFromAngle(
        angleDeg: Float,
        deadZoneDeg: Float = DEFAULT_DEAD_ZONE_DEG,
        maxAngleDeg: Float = DEFAULT_MAX_ANGLE_DEG,
    ): Float {
        require(deadZoneDeg >= 0f) { "zona morta não pode ser negativa" }
        // Rejecting these keeps the divisor below positive.
        require(maxAngleDeg > deadZoneDeg) { "ângulo máximo precisa ser maior que a zona morta" }
        val absAngle = abs(angleDeg)
        if (absAngle <= deadZoneDeg) return 0f
        // With the defaults 3 and 35, 19° gives 16 / 32 = 0.5, 40° is clamped to 1, and 2° already
        // returned 0.
        val magnitude = ((absAngle - deadZoneDeg) / (maxAngleDeg - deadZoneDeg)).coerceIn(0f, 1f)
        return sign(angleDeg) * magnitude
    }

    /**
     * Alpha is clamped to 0..1. With previous 0, target 1 and alpha 0.25, the result is 0.25.
     */
    fun lowPass(previous: Float, target: Float, alpha: Float): Float =
        previous + alpha.coerceIn(0f, 1f) * (target - previous)

    /**
     * Rolagem (graus) a partir da gravidade nos eixos X e Z; 0 se o vetor for muito fraco.
     */
    fun rollFromAccelerometer(ax: Float, az: Float): Float {
        val mag = sqrt((ax * ax + az * az).toDouble()).toFloat()
        // When gravity lies almost entirely on Y, atan2 of near-zero inputs is unstable, so 0 is
        // returned instead.
        if (mag < 0.1f) return 0f
        return Math.toDegrees(atan2((-ax).toDouble(), az.toDouble())).toFloat()
    }

    fun normalizeAngleDeg(angleDeg: Float): Float {
        // Kotlin % keeps the dividend's sign, so -190 stays -190 and then becomes 170. An input of
        // -180 becomes 180.
        var a = angleDeg % 360f
        if (a > 180f) a -= 360f
        if (a <= -180f) a += 360f
        return a
    }
}

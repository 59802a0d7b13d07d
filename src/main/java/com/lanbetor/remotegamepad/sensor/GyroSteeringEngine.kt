/*
 * Turns the phone's orientation into a steering value from -1 to 1 and delivers it through the
 * onSample callback. The constructor picks one sensor, tried in this order: game rotation vector,
 * rotation vector, then accelerometer, and keeps that source for the engine's lifetime. After
 * start registers the listener, each event goes to the handler for that source. The first reading
 * after a start or a recalibrate becomes the center. Each later reading becomes an angle relative
 * to that center, which emit maps through the dead zone and the low-pass filter.
 */
package com.lanbetor.remotegamepad.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Log

/**
 * Converte a orientação do celular em um valor de volante normalizado (-1..1).
 *
 * Usa TYPE_GAME_ROTATION_VECTOR, TYPE_ROTATION_VECTOR ou o acelerômetro (nessa ordem),
 * com zero inicial, seguido de zona morta / suavização.
 */
class GyroSteeringEngine(
    context: Context,
    private val onSample: (SteeringSample) -> Unit,
) : SensorEventListener {

    /**
     * NONE means no usable sensor was found, so start returns false and events are ignored.
     */
    enum class Source {
        GAME_ROTATION_VECTOR,
        /** Vetor de rotação com magnetômetro. */
        ROTATION_VECTOR,
        /** Só aceleração + zero inicial; sem bússola. */
        ACCELEROMETER,
        NONE,
    }

    /**
     * calibrated is false only in the zero sample that recalibrate emits.
     */
    data class SteeringSample(
        val angleDeg: Float,
        val steering: Float,
        val source: Source,
        val calibrated: Boolean,
    )

    /**
     * When this is null, init picks NONE and start always returns false.
     */
    private val sensorManager: SensorManager? =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    val sensor: Sensor?
    val source: Source

    @Volatile
    var isRunning = false
        private set

    /** Alpha do filtro passa-baixa (0 = lento, 1 = sem suavização). */
    var smoothingAlpha = 1f
    /** Zona morta em graus. */
    var deadZoneDeg = SteeringMath.DEFAULT_DEAD_ZONE_DEG
    /** Ângulo (graus) que corresponde ao volante no máximo. */
    var maxAngleDeg = SteeringMath.DEFAULT_MAX_ANGLE_DEG

    private val baselineMatrix = FloatArray(9)
    /**
     * When false, the next reading becomes the center; recalibrate clears it but stop does not, so
     * a restart keeps the old center.
     */
    private var hasBaseline = false
    private var baselineRollDeg = 0f
    /**
     * A scratch buffer reused for every event, so no array is allocated per sample.
     */
    private val rotationMatrix = FloatArray(9)

    /**
     * Low-pass filter state: with previous 0.2 and target 0.6, alpha 0.5 gives 0.4, and the
     * default alpha of 1 gives 0.6.
     */
    private var smoothedSteering = 0f
    private var lastAngleDeg = 0f

    /**
     * Sampling period requested in microseconds, about 62 readings per second.
     */
    private val samplingPeriodUs = 16_000

    init {
        var pickedSource = Source.NONE
        var pickedSensor: Sensor? = null
        val sm = sensorManager
        if (sm != null) {
            val game = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            if (game != null) {
                pickedSensor = game
                pickedSource = Source.GAME_ROTATION_VECTOR
            } else {
                val rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                if (rot != null) {
                    pickedSensor = rot
                    pickedSource = Source.ROTATION_VECTOR
                } else {
                    val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    if (accel != null) {
                        pickedSensor = accel
                        pickedSource = Source.ACCELEROMETER
                    }
                }
            }
        }
        sensor = pickedSensor
        source = pickedSource
        if (sensor == null) {
            Log.w(TAG, "Nenhum sensor de orientação disponível; volante permanecerá em 0°")
        } else {
            Log.i(TAG, "Volante usando sensor=$source")
        }
    }

    /**
     * A call while already running returns true without registering a second time.
     */
    fun start(): Boolean {
        val sm = sensorManager ?: return false
        val s = sensor ?: return false
        if (isRunning) return true
        val ok = sm.registerListener(this, s, samplingPeriodUs)
        isRunning = ok
        if (!ok) Log.e(TAG, "Falha ao registrar listener do sensor")
        return ok
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        isRunning = false
    }

    /** Recalibra o zero; a próxima leitura vira o novo centro. */
    fun recalibrate() {
        hasBaseline = false
        smoothedSteering = 0f
        lastAngleDeg = 0f
        // Emits an immediate zero sample so listeners reset before the next reading sets the new
        // center.
        onSample(SteeringSample(0f, 0f, source, false))
    }

    val isCalibrated: Boolean get() = hasBaseline

    override fun onSensorChanged(event: SensorEvent) {
        when (source) {
            Source.GAME_ROTATION_VECTOR, Source.ROTATION_VECTOR -> handleRotationVector(event)
            Source.ACCELEROMETER -> handleAccelerometer(event)
            Source.NONE -> Unit
        }
    }

    private fun handleRotationVector(event: SensorEvent) {
        val values = event.values
        if (values.size < 3) return

        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)

        // The center sample skips emit, so the filter restarts from 0.
        if (!hasBaseline) {
            System.arraycopy(rotationMatrix, 0, baselineMatrix, 0, 9)
            hasBaseline = true
            Log.i(TAG, "Centro do volante calibrado (rotation vector)")
            onSample(SteeringSample(0f, 0f, source, true))
            return
        }

        val twistDeg = SteeringMath.relativeTwistDegrees(baselineMatrix, rotationMatrix)
        // The sign is inverted and wrapped: a twist of -190 becomes 190, then -170.
        val signedAngle = SteeringMath.steerAngleFromTwist(twistDeg)
        emit(signedAngle)
    }

    private fun handleAccelerometer(event: SensorEvent) {
        val values = event.values
        if (values.size < 3) return

        // Only the X and Z gravity components are used; readings whose magnitude is below 0.1 give
        // a roll of 0.
        val rollDeg = SteeringMath.rollFromAccelerometer(values[0], values[2])
        if (!hasBaseline) {
            baselineRollDeg = rollDeg
            hasBaseline = true
            Log.i(TAG, "Centro do volante calibrado (acelerômetro)")
            onSample(SteeringSample(0f, 0f, source, true))
            return
        }

        // Wrapping keeps the difference in (-180, 180]: a center of 170 and a roll of -170 give
        // -340, which becomes 20.
        val relativeDeg = SteeringMath.normalizeAngleDeg(rollDeg - baselineRollDeg)
        emit(relativeDeg)
    }

    private fun emit(angleDeg: Float) {
        // With the defaults, 19° gives (19-3)/(35-3) = 0.5, 2° gives 0 and 50° gives 1. A negative
        // deadZoneDeg, or one not below maxAngleDeg, makes this call throw.
        val rawSteering = SteeringMath.steeringFromAngle(angleDeg, deadZoneDeg, maxAngleDeg)
        smoothedSteering = SteeringMath.lowPass(smoothedSteering, rawSteering, smoothingAlpha)
        lastAngleDeg = angleDeg
        onSample(SteeringSample(angleDeg, smoothedSteering, source, true))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, "Precisão do sensor ${sensor?.name}: $accuracy (SDK ${Build.VERSION.SDK_INT})")
    }

    companion object {
        private const val TAG = "GyroSteeringEngine"
    }
}

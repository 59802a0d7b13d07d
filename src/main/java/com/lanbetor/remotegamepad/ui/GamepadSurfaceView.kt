/*
 * Draws an on-screen game controller and turns multi-touch input into ControllerState snapshots
 * for a Listener. Race mode shows two vertical levers, a steering gauge fed by setSteering, four
 * action buttons, an ad placeholder and a config bar. Menu mode shows a D-pad, face buttons,
 * trigger and shoulder pills, Back/Start and the config bar. layoutControls fills buttonRects and
 * the zone rectangles for the current mode, and hit testing and drawing both read them, so a
 * layout must follow any size or mode change. Each touch change updates lever values or
 * pressedButtons, then calls invalidate() and emitState(), which rebuilds the state through
 * snapshotState.
 */
package com.lanbetor.remotegamepad.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.lanbetor.remotegamepad.R
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class GamepadSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * onStateChanged fires after every touch-driven change and after a lever mapping change.
     * onCalibrateRequested fires when CENTER goes down, onSettingsRequested when CONFIG goes down,
     * and onModeToggled once setMode has relaid the view out.
     */
    interface Listener {
        fun onStateChanged(state: ControllerState)
        fun onCalibrateRequested()
        fun onSettingsRequested()
        fun onModeToggled(mode: GamepadMode)
    }

    /**
     * Targets a pointer can be bound to. LEFT_LEVER and RIGHT_LEVER never get an entry in
     * buttonRects; hitTest returns them from the lever zones instead. Ordinals are stored in
     * pointerTargets and turned back into values with Control.values(). AD_BANNER can be hit, but
     * pressing it changes nothing.
     */
    private enum class Control {
        LEFT_LEVER, RIGHT_LEVER, CAMERA, START, BACK, CENTER, CONFIG, AD_BANNER,
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, BTN_A, BTN_B, BTN_X, BTN_Y,
        SHOULDER_L, SHOULDER_R, TRIGGER_L, TRIGGER_R
    }

    /**
     * Every callback goes through a safe call, so events raised before setListener are simply
     * dropped.
     */
    private var listener: Listener? = null

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    private val density = resources.displayMetrics.density
    /**
     * Converts density-independent units to pixels; for example, 10dp at density 2.75 gives
     * 27.5px. All layout and text sizes pass through this.
     */
    private fun dp(value: Float): Float = value * density

    /**
     * Captions drawn at each end of a lever for the button that end is mapped to. A MappableButton
     * without an entry falls back to its enum name in leverRefLabel.
     */
    private val leverRefLabels: Map<MappableButton, String> = mapOf(
        MappableButton.TRIGGER_L to context.getString(R.string.lever_ref_trigger_l),
        MappableButton.TRIGGER_R to context.getString(R.string.lever_ref_trigger_r),
        MappableButton.BTN_A to context.getString(R.string.lever_ref_a),
        MappableButton.BTN_B to context.getString(R.string.lever_ref_b),
        MappableButton.BTN_X to context.getString(R.string.lever_ref_x),
        MappableButton.BTN_Y to context.getString(R.string.lever_ref_y),
        MappableButton.SHOULDER_L to context.getString(R.string.lever_ref_shoulder_l),
        MappableButton.SHOULDER_R to context.getString(R.string.lever_ref_shoulder_r),
        MappableButton.SHOULDER_L_X to context.getString(R.string.lever_ref_shoulder_l_x),
        MappableButton.START to context.getString(R.string.lever_ref_start),
        MappableButton.BACK to context.getString(R.string.lever_ref_back)
    )

    /**
     * Resolved once at construction so onDraw does no resource lookups.
     */
    private val labelActionY = context.getString(R.string.btn_ref_y)
    private val labelActionStart = context.getString(R.string.btn_ref_start)
    private val labelActionBack = context.getString(R.string.btn_ref_back)
    private val labelActionCenter = context.getString(R.string.btn_ref_center)
    private val labelStart = context.getString(R.string.btn_start)
    private val labelBack = context.getString(R.string.btn_back)
    private val labelSensorActive = context.getString(R.string.wheel_sensor_active)
    private val labelSensorCalibrating = context.getString(R.string.wheel_sensor_calibrating)
    private val labelSensorMissing = context.getString(R.string.wheel_sensor_missing)
    private val labelDpadHint = context.getString(R.string.dpad_hint)
    private val labelAbxyHint = context.getString(R.string.abxy_hint)
    private val labelGyroSilenced = context.getString(R.string.menu_gyro_silenced)
    private val labelAdBanner = context.getString(R.string.ad_banner_placeholder)

    /**
     * Formatted server text shown in the config bar. It is rebuilt in init and in setServerLabel,
     * so drawing only reads it.
     */
    private var configLabel = ""

    /**
     * The paints are shared by all draw methods. Each method sets the style, colour, stroke width
     * and text settings it needs, because whatever the previous call left on the Paint is still
     * there.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    private val monoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("monospace", Typeface.NORMAL)
    }

    /**
     * 6dp dashes with 6dp gaps. It is attached only for the lever centre line and the ad banner
     * outline, then cleared with pathEffect = null; otherwise every later stroke would also be
     * dashed.
     */
    private val dashEffect = DashPathEffect(floatArrayOf(dp(6f), dp(6f)), 0f)

    /**
     * Its shader is created in onSizeChanged because the gradient spans the view height.
     */
    private val bgGradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Scratch rectangles reused on every frame instead of being allocated in onDraw; their
     * contents are only meaningful during the draw call that sets them. wheelCenter and
     * wheelRadius are set by layoutRace, and the initial values only hold until the first layout.
     */
    private val panelRect = RectF()
    private val trackRect = RectF()
    private val thumbRect = RectF()
    private val fillRect = RectF()
    private val arcRect = RectF()
    private val configRect = RectF()
    private val adBannerRect = RectF()
    private val wheelCenter = PointF()
    private var wheelRadius = dp(48f)

    /**
     * leftZone and rightZone are both the lever panels and the lever hit areas. centerZone holds
     * the wheel, action buttons, ad slot and config bar. Only layoutRace sets them, so in menu
     * mode they keep their last race values.
     */
    private val leftZone = RectF()
    private val rightZone = RectF()
    private val centerZone = RectF()
    /**
     * A LinkedHashMap keeps placement order, and hitTest returns the first rectangle that contains
     * the touch, so order decides ties where rectangles overlap. It is emptied on every layout, so
     * it only holds the current mode's controls.
     */
    private val buttonRects = LinkedHashMap<Control, RectF>()

    /**
     * Recomputed by layoutRace. leverTravel is the pixel distance from the zone centre that maps
     * to a lever value of ±1. padArm is the D-pad arm thickness chosen by layoutDpad.
     */
    private var trackWidth = dp(90f)
    private var thumbSize = dp(58f)
    private var leverTravel = dp(120f)
    private val dpadBlock = RectF()
    private val abxyBlock = RectF()
    private var padArm = dp(52f)

    /**
     * leftValue and rightValue range from -1 to 1 and are positive when the finger is above the
     * zone centre. steering also ranges from -1 to 1. steeringAngleDeg is kept to tenths of a
     * degree. calibrated and sensorAvailable pick the gauge caption.
     */
    private var leftValue = 0f
    private var rightValue = 0f
    private var steering = 0f
    private var steeringAngleDeg = 0f
    private var calibrated = false
    private var sensorAvailable = true
    /**
     * Full server string; only the shortened form from shortServerLabel is ever displayed.
     */
    private var serverLabel = "ws://192.168.18.131:5002/ws"
    /**
     * Readable from outside but changed only through setMode and setLeverMapping, so relayout and
     * state emission always go with a change.
     */
    var mode = GamepadMode.RACE
        private set
    var leverMapping = LeverMapping.DEFAULT
        private set

    /**
     * Maps a pointer id to the ordinal of the Control it landed on at its down event; a missing id
     * reads as -1. pressedButtons is a set, so a control counts once however many pointers hold
     * it.
     */
    private val pointerTargets = SparseIntArray()
    private val pressedButtons = HashSet<Control>()

    /**
     * Records whether each lever was past LEVER_ANALOG_THRESHOLD on the previous update. The tick
     * haptic fires only on the update that crosses it, not on every move.
     */
    private var leftEngaged = false
    private var rightEngaged = false

    init {
        // serverLabel starts with a default value, so the config text is built here, before any
        // setServerLabel call.
        configLabel = context.getString(R.string.server_label_format, shortServerLabel())
    }

    /**
     * Clamps steering to -1..1 and keeps the angle in tenths of a degree. Both fields are stored
     * every time, but the view only redraws when something visible changed. No state is emitted,
     * so the new steering reaches the listener with the next touch-driven snapshot.
     */
    fun setSteering(value: Float, angleDeg: Float, isCalibrated: Boolean) {
        val nextSteering = value.coerceIn(-1f, 1f)
        // Rounds to whole tenths; for example, 12.34° becomes 123, which is stored as 12.3. Sensor
        // jitter below 0.05° therefore compares equal and causes no redraw.
        val nextDeg = Math.round(angleDeg * 10f)
        val changed =
            nextSteering != steering ||
                nextDeg != Math.round(steeringAngleDeg * 10f) ||
                isCalibrated != calibrated
        steering = nextSteering
        steeringAngleDeg = nextDeg / 10f
        calibrated = isCalibrated
        if (changed) {
            invalidate()
        }
    }

    fun setServerLabel(label: String) {
        // Re-formats and redraws only when the label actually changes.
        if (label != serverLabel) {
            serverLabel = label
            configLabel = context.getString(R.string.server_label_format, shortServerLabel())
            invalidate()
        }
    }

    fun setSensorAvailable(available: Boolean) {
        if (available != sensorAvailable) {
            sensorAvailable = available
            invalidate()
        }
    }

    /**
     * Copies the ad banner rectangle, in view pixels, into out. It returns false in menu mode,
     * because layoutMenu leaves adBannerRect holding its last race value. It also returns false
     * when the race layout found no room for a banner, or before any layout has run.
     */
    fun copyAdBannerBounds(out: RectF): Boolean {
        if (mode.isMenu) return false
        if (adBannerRect.isEmpty) return false
        out.set(adBannerRect)
        return true
    }

    fun setLeverMapping(newMapping: LeverMapping) {
        // A new mapping changes what the current lever positions mean, so state is emitted right
        // away instead of waiting for a touch.
        if (newMapping == leverMapping) return
        leverMapping = newMapping
        invalidate()
        emitState()
    }

    /**
     * The order matters. Pointer bindings are cleared first, so fingers still down produce no
     * moves or ups against the new layout. releaseAllControls then zeroes the levers and emits a
     * neutral state in the new mode. The layout is rebuilt only once the view has a size;
     * otherwise onSizeChanged does it. The listener is told last.
     */
    fun setMode(newMode: GamepadMode) {
        if (newMode == mode) return
        mode = newMode
        pointerTargets.clear()
        releaseAllControls()
        if (width > 0 && height > 0) {
            layoutControls(width.toFloat(), height.toFloat())
        }
        invalidate()
        listener?.onModeToggled(newMode)
    }

    /**
     * Returns the mode in effect afterwards. setMode ignores a mode equal to the current one, so
     * in that case nothing changes.
     */
    fun toggleMode(): GamepadMode {
        setMode(mode.toggled())
        return mode
    }

    /**
     * In menu mode pressed buttons are reported directly, with triggers as 0 or 1 and steering 0;
     * the D-pad fields are filled only here. In race mode CAMERA drives the camera flag, START and
     * BACK count when pressed, and every other output comes from lever travel through the mapping.
     * CENTER and CONFIG never appear in either state.
     */
    fun snapshotState(): ControllerState {
        if (mode.isMenu) {
            return ControllerState(
                steering = 0f,
                brake = if (pressedButtons.contains(Control.TRIGGER_L)) 1f else 0f,
                gas = if (pressedButtons.contains(Control.TRIGGER_R)) 1f else 0f,
                rearview = pressedButtons.contains(Control.SHOULDER_L),
                turbo = pressedButtons.contains(Control.BTN_A),
                camera = pressedButtons.contains(Control.BTN_Y),
                start = pressedButtons.contains(Control.START),
                back = pressedButtons.contains(Control.BACK),
                mode = GamepadMode.MENU,
                btnB = pressedButtons.contains(Control.BTN_B),
                btnX = pressedButtons.contains(Control.BTN_X),
                shoulderR = pressedButtons.contains(Control.SHOULDER_R),
                dpadUp = pressedButtons.contains(Control.DPAD_UP),
                dpadDown = pressedButtons.contains(Control.DPAD_DOWN),
                dpadLeft = pressedButtons.contains(Control.DPAD_LEFT),
                dpadRight = pressedButtons.contains(Control.DPAD_RIGHT)
            )
        }

        // Accumulators start neutral, except buttonY, start and back, which start from the
        // on-screen race buttons, so lever mappings can only add to them.
        var triggerLeft = 0f
        var triggerRight = 0f
        var buttonA = false
        var buttonB = false
        var buttonX = false
        var shoulderL = false
        var shoulderR = false
        var buttonY = pressedButtons.contains(Control.CAMERA)
        var buttonStart = pressedButtons.contains(Control.START)
        var buttonBack = pressedButtons.contains(Control.BACK)

        // The analog output rescales travel above 0.15 onto 0..1, while the digital output needs
        // travel above 0.5. Travel 0.5 gives analog (0.5-0.15)/0.85 ≈ 0.41 with digital false;
        // travel 0.6 gives ≈ 0.53 with digital true. max and || merge results, so two lever
        // directions mapped to the same output yield the stronger.
        fun applyLeverAction(action: LeverAction, travel: Float) {
            if (travel <= 0f) return
            val analog = if (travel <= LEVER_ANALOG_THRESHOLD) {
                0f
            } else {
                ((travel - LEVER_ANALOG_THRESHOLD) / (1f - LEVER_ANALOG_THRESHOLD)).coerceIn(0f, 1f)
            }
            val digital = travel > LEVER_DIGITAL_THRESHOLD
            when (leverMapping[action]) {
                MappableButton.TRIGGER_L -> triggerLeft = max(triggerLeft, analog)
                MappableButton.TRIGGER_R -> triggerRight = max(triggerRight, analog)
                MappableButton.BTN_A -> buttonA = buttonA || digital
                MappableButton.BTN_B -> buttonB = buttonB || digital
                MappableButton.BTN_X -> buttonX = buttonX || digital
                MappableButton.BTN_Y -> buttonY = buttonY || digital
                MappableButton.SHOULDER_L -> shoulderL = shoulderL || digital
                MappableButton.SHOULDER_R -> shoulderR = shoulderR || digital
                // SHOULDER_L_X sets both the left shoulder and X from one lever direction.
                MappableButton.SHOULDER_L_X -> {
                    shoulderL = shoulderL || digital
                    buttonX = buttonX || digital
                }
                MappableButton.START -> buttonStart = buttonStart || digital
                MappableButton.BACK -> buttonBack = buttonBack || digital
            }
        }

        // Each lever feeds two actions: a positive value drives the UP action and a negated
        // negative value drives DOWN, while the other gets 0 and returns early. For example,
        // leftValue -0.7 gives LEFT_UP 0 and LEFT_DOWN 0.7.
        applyLeverAction(LeverAction.LEFT_UP, leftValue.coerceAtLeast(0f))
        applyLeverAction(LeverAction.LEFT_DOWN, (-leftValue).coerceAtLeast(0f))
        applyLeverAction(LeverAction.RIGHT_UP, rightValue.coerceAtLeast(0f))
        applyLeverAction(LeverAction.RIGHT_DOWN, (-rightValue).coerceAtLeast(0f))

        return ControllerState(
            steering = steering,
            brake = triggerLeft,
            gas = triggerRight,
            rearview = shoulderL,
            turbo = buttonA,
            camera = buttonY,
            start = buttonStart,
            back = buttonBack,
            mode = GamepadMode.RACE,
            btnB = buttonB,
            btnX = buttonX,
            shoulderR = shoulderR
        )
    }

    /**
     * Runs on the first size assignment and on every resize, so the rectangles exist before the
     * first onDraw that reads them. The gradient stops sit at 0, 55% and 100% of the height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutControls(w.toFloat(), h.toFloat())
        bgGradientPaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(BG_TOP, BG_MID, BG_BOTTOM),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Clearing buttonRects first means the previous mode's controls can no longer be hit. Both
     * modes share the 74dp top band and the 12dp bottom margin.
     */
    private fun layoutControls(w: Float, h: Float) {
        buttonRects.clear()
        val top = dp(74f)
        val bottom = h - dp(12f)
        when (mode) {
            GamepadMode.RACE -> layoutRace(w, top, bottom)
            GamepadMode.MENU -> layoutMenu(w, top, bottom)
        }
    }

    /**
     * Worked example at density 1 in an 800×400 view. The zones are 208 wide, at x 10 and 582,
     * with the centre zone spanning 230..570. trackWidth ≈ 74.9, thumbSize ≈ 46.4 and leverTravel
     * ≈ 84.6. The wheel has radius 54, centred at (400, 138). Action buttons are 92×50, and the ad
     * banner is 324×56, centred at y 285.
     */
    private fun layoutRace(w: Float, top: Float, bottom: Float) {
        // Zone width is 26% of the view, capped at 300dp and floored at 120dp; for example, w=400
        // gives 104, raised to 120.
        val zoneW = min(w * 0.26f, dp(300f)).coerceAtLeast(dp(120f))
        val inset = dp(10f)
        leftZone.set(inset, top, inset + zoneW, bottom)
        rightZone.set(w - inset - zoneW, top, w - inset, bottom)
        centerZone.set(leftZone.right + dp(12f), top, rightZone.left - dp(12f), bottom)

        trackWidth = min(leftZone.width() * 0.36f, dp(104f)).coerceAtLeast(dp(56f))
        thumbSize = trackWidth * 0.62f
        // Half the zone height, minus one thumb height and a 26dp margin, so a thumb at ±1 stays
        // inside the panel unless the 40dp floor applies.
        leverTravel = (leftZone.height() / 2f - thumbSize - dp(26f)).coerceAtLeast(dp(40f))

        configRect.set(centerZone.left, bottom - dp(30f), centerZone.right, bottom)
        val wheelBottomPadding = dp(32f)
        val wheelLabelClearance = dp(28f)
        // The vertical space between the top band and the config bar, less padding and the caption
        // clearance under the wheel; half of it caps the radius. maxByWidth leaves 56dp plus the
        // gap on each side for the action columns.
        val maxBeforeConfig =
            configRect.top - dp(8f) - wheelBottomPadding - wheelLabelClearance - top - dp(10f)
        val maxByHeight = (maxBeforeConfig / 2f).coerceAtLeast(dp(24f))
        val actionGap = dp(10f)
        val maxByWidth = (centerZone.width() / 2f - dp(56f) - actionGap).coerceAtLeast(dp(24f))
        // The preferred size is 18% of the centre width, held to 30..54dp, then capped by the
        // height and width limits. Both limits are floored at 24dp, so the radius never drops
        // below 24dp.
        wheelRadius = min(
            min(centerZone.width() * 0.18f, dp(54f)).coerceAtLeast(dp(30f)),
            min(maxByHeight, maxByWidth)
        )
        wheelCenter.set(centerZone.centerX(), top + wheelRadius + dp(10f))

        // Column width is at most 92dp and at most the space beside the wheel. Two buttons stacked
        // per column fill the wheel's diameter with an 8dp gap; for example, radius 54 gives a 108
        // stack and two 50-tall buttons. Each button is at least 20dp tall.
        val actionW = min(dp(92f), (centerZone.width() / 2f - wheelRadius - actionGap).coerceAtLeast(dp(24f)))
        val actionGapSmall = dp(8f)
        val stackH = 2f * wheelRadius
        val actionH = ((stackH - actionGapSmall) / 2f).coerceAtLeast(dp(20f))
        val leftCol = centerZone.left
        val rightCol = centerZone.right - actionW
        // CAMERA and BACK fill the left column, START and CENTER the right; the top buttons align
        // with the wheel's top edge.
        placeButton(Control.CAMERA, leftCol, wheelCenter.y - wheelRadius, actionW, actionH)
        placeButton(Control.BACK, leftCol, wheelCenter.y - wheelRadius + actionH + actionGapSmall, actionW, actionH)
        placeButton(Control.START, rightCol, wheelCenter.y - wheelRadius, actionW, actionH)
        placeButton(Control.CENTER, rightCol, wheelCenter.y - wheelRadius + actionH + actionGapSmall, actionW, actionH)

        // The ad banner goes between the wheel gauge and the config bar.
        val adAreaTop = wheelCenter.y + wheelRadius + wheelLabelClearance
        val adAreaBottom = configRect.top - dp(8f)
        val adAvailableH = adAreaBottom - adAreaTop
        val adSideGap = dp(8f)
        val adAvailableW = centerZone.width() - adSideGap * 2f

        // A banner is placed only if the band is at least 24dp tall and 64dp wide, and it is
        // capped at 56×360dp and centred in the band. Its entry in buttonRects binds touches to
        // AD_BANNER so they do not fall through to a lever. Otherwise adBannerRect is emptied, and
        // drawAdBanner and copyAdBannerBounds skip it.
        if (adAvailableH >= dp(24f) && adAvailableW >= dp(64f)) {
            val adH = min(adAvailableH, dp(56f))
            val adW = min(adAvailableW, dp(360f))
            val adCenterY = adAreaTop + adAvailableH / 2f
            adBannerRect.set(
                centerZone.centerX() - adW / 2f,
                adCenterY - adH / 2f,
                centerZone.centerX() + adW / 2f,
                adCenterY + adH / 2f
            )
            buttonRects[Control.AD_BANNER] = RectF(adBannerRect)
        } else {
            adBannerRect.setEmpty()
        }

        // Stores a copy, so later writes to configRect do not move the hit area.
        buttonRects[Control.CONFIG] = RectF(configRect)
    }

    /**
     * Worked example at density 1 in an 800×400 view. utilityW = (800-20-150)/2 = 315, so the
     * triggers sit at y 76 and the shoulders at 126, each 42 tall. The clusters start at y 182 as
     * 206-unit squares. middleWidth is 340, and Back and Start are each 108 wide.
     */
    private fun layoutMenu(w: Float, top: Float, bottom: Float) {
        val pad = dp(10f)
        val utilitiesH = dp(42f)
        val gap = dp(8f)

        // Utility pills take half the width after padding and a 150dp middle gap, at least 96dp,
        // and hug the outer edges. Triggers form the top row and shoulders the second.
        val utilityW = ((w - pad * 2f - dp(150f)) / 2f).coerceAtLeast(dp(96f))

        placeButton(Control.TRIGGER_L, pad, top + dp(2f), utilityW, utilitiesH)
        placeButton(Control.TRIGGER_R, w - pad - utilityW, top + dp(2f), utilityW, utilitiesH)

        val shouldersY = top + dp(2f) + utilitiesH + gap
        placeButton(Control.SHOULDER_L, pad, shouldersY, utilityW, utilitiesH)
        placeButton(Control.SHOULDER_R, w - pad - utilityW, shouldersY, utilityW, utilitiesH)

        val clusterTop = shouldersY + utilitiesH + dp(14f)
        val clusterBottom = bottom
        // clusterAreaH is the height available for the clusters, at least 96dp. Each square cluster is
        // the smaller of 30% of the width and that height. It is centred vertically, then pinned
        // to clusterTop when it does not fit.
        val clusterAreaH = (clusterBottom - clusterTop).coerceAtLeast(dp(96f))
        val clusterSize = min(w * 0.30f, clusterAreaH).coerceAtLeast(dp(96f))
        val preferredTop = clusterTop + (clusterAreaH - clusterSize) / 2f
        // The upper bound of coerceIn is itself floored at clusterTop, so the range is never
        // inverted, which would make coerceIn throw.
        val clusterTopFit = preferredTop.coerceIn(clusterTop, (clusterBottom - clusterSize).coerceAtLeast(clusterTop))

        val leftInset = pad + dp(6f)
        val rightInset = pad + dp(6f)
        val dpadLeft = leftInset
        val dpadRight = leftInset + clusterSize
        dpadBlock.set(dpadLeft, clusterTopFit, dpadRight, clusterTopFit + clusterSize)
        layoutDpad()

        val abxyLeft = w - rightInset - clusterSize
        abxyBlock.set(abxyLeft, clusterTopFit, abxyLeft + clusterSize, clusterTopFit + clusterSize)
        layoutAbxy()

        // middleWidth is the space between the two clusters less 16dp, floored at 0. Back and
        // Start each take up to 108dp, or half of middleWidth minus 16dp, but at least 64dp. They
        // sit 8dp either side of the view centre, in a row centred on the cluster area.
        val middleWidth = (w - (leftInset + clusterSize) * 2f - dp(16f)).coerceAtLeast(0f)
        val buttonWidth = min(
            dp(108f),
            (middleWidth - dp(16f)) / 2f
        ).coerceAtLeast(dp(64f))
        val menuButtonH = dp(46f)
        val centerAnchorY = clusterTop + clusterAreaH / 2f
        val utilityRowY = centerAnchorY - menuButtonH / 2f
        val backX = w / 2f - dp(8f) - buttonWidth
        val startX = w / 2f + dp(8f)
        placeButton(Control.BACK, backX, utilityRowY, buttonWidth, menuButtonH)
        placeButton(Control.START, startX, utilityRowY, buttonWidth, menuButtonH)

        // Config width follows middleWidth between 120 and 360dp, centred, with the same 30dp
        // height at the bottom as in race mode.
        val configW = min(dp(360f), middleWidth).coerceAtLeast(dp(120f))
        configRect.set(w / 2f - configW / 2f, bottom - dp(30f), w / 2f + configW / 2f, bottom)
        buttonRects[Control.CONFIG] = RectF(configRect)
    }

    /**
     * Arm thickness is 36% of the block, held to 34..64dp. Each arm runs from the block edge to a
     * central square of side padArm; that square has no control, so a touch there binds nothing.
     * For example, a 206 block gives 74.2, clamped to 64, and an up arm 64 wide by 71 tall.
     */
    private fun layoutDpad() {
        padArm = (dpadBlock.width() * 0.36f).coerceIn(dp(34f), dp(64f))
        val cx = dpadBlock.centerX()
        val cy = dpadBlock.centerY()
        val halfArm = padArm / 2f
        placeButton(Control.DPAD_UP, cx - halfArm, dpadBlock.top, padArm, cy - halfArm - dpadBlock.top)
        placeButton(Control.DPAD_DOWN, cx - halfArm, cy + halfArm, padArm, dpadBlock.bottom - (cy + halfArm))
        placeButton(Control.DPAD_LEFT, dpadBlock.left, cy - halfArm, cx - halfArm - dpadBlock.left, padArm)
        placeButton(Control.DPAD_RIGHT, cx + halfArm, cy - halfArm, dpadBlock.right - (cx + halfArm), padArm)
    }

    /**
     * Four squares, each 34% of the block wide, are centred 30% of the block away from its centre:
     * Y above, A below, X left, B right. Half a side (17%) exceeds the 13% left between centre and
     * edge, so neighbouring squares overlap at their corners; Y and A are placed first and win
     * those spots in hitTest. For example, a 206 block gives d 61.8 and side 70.0.
     */
    private fun layoutAbxy() {
        val size = abxyBlock.width()
        val d = size * 0.30f
        val b = size * 0.34f
        val cx = abxyBlock.centerX()
        val cy = abxyBlock.centerY()
        val r = b / 2f
        placeButton(Control.BTN_Y, cx - r, cy - d - r, b, b)
        placeButton(Control.BTN_A, cx - r, cy + d - r, b, b)
        placeButton(Control.BTN_X, cx - d - r, cy - r, b, b)
        placeButton(Control.BTN_B, cx + d - r, cy - r, b, b)
    }

    private fun placeButton(control: Control, x: Float, y: Float, w: Float, h: Float) {
        buttonRects[control] = RectF(x, y, x + w, y + h)
    }

    /**
     * The background is painted first. Menu mode draws its own set and returns. In race mode later
     * items paint over earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgGradientPaint)

        if (mode.isMenu) {
            drawMenu(canvas)
            return
        }

        drawLever(canvas, leftZone, leftValue, true)
        drawLever(canvas, rightZone, rightValue, false)
        drawWheelGauge(canvas)
        drawActionButton(canvas, Control.CAMERA, labelActionY, ACCENT_VIOLET)
        drawActionButton(canvas, Control.START, labelActionStart, ACCENT_CYAN)
        drawActionButton(canvas, Control.BACK, labelActionBack, ACCENT_NEUTRAL)
        drawActionButton(canvas, Control.CENTER, labelActionCenter, ACCENT_AMBER)
        drawAdBanner(canvas)
        drawConfigBar(canvas)
    }

    /**
     * The ABXY hint sits 8dp above the face-button block. The gyro note sits 10dp above the config
     * bar, or above the view bottom if the bar is absent.
     */
    private fun drawMenu(canvas: Canvas) {
        drawDpad(canvas)
        drawFaceButton(canvas, Control.BTN_A, "A", ACCENT_GREEN)
        drawFaceButton(canvas, Control.BTN_B, "B", ACCENT_RED)
        drawFaceButton(canvas, Control.BTN_X, "X", ACCENT_CYAN)
        drawFaceButton(canvas, Control.BTN_Y, "Y", ACCENT_AMBER)
        drawMenuPill(canvas, Control.TRIGGER_L, "LT", ACCENT_RED)
        drawMenuPill(canvas, Control.TRIGGER_R, "RT", ACCENT_GREEN)
        drawMenuPill(canvas, Control.SHOULDER_L, "LB", ACCENT_VIOLET)
        drawMenuPill(canvas, Control.SHOULDER_R, "RB", ACCENT_VIOLET)
        drawMenuPill(canvas, Control.BACK, labelBack, ACCENT_NEUTRAL)
        drawMenuPill(canvas, Control.START, labelStart, ACCENT_CYAN)

        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(9f)
        monoPaint.color = TEXT_MUTED
        canvas.drawText(labelAbxyHint, abxyBlock.centerX(), abxyBlock.top - dp(8f), monoPaint)
        val gyroLabelY = (buttonRects[Control.CONFIG]?.top ?: height.toFloat()) - dp(10f)
        canvas.drawText(labelGyroSilenced, width / 2f, gyroLabelY, monoPaint)
        drawConfigBar(canvas)
    }

    /**
     * The block backdrop is drawn before the arms so the arms paint on top. The hint text sits 8dp
     * above the block.
     */
    private fun drawDpad(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = PANEL_FILL
        canvas.drawRoundRect(dpadBlock, dp(24f), dp(24f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.color = PANEL_STROKE
        canvas.drawRoundRect(dpadBlock, dp(24f), dp(24f), paint)
        drawDpadArm(canvas, Control.DPAD_UP, "▲")
        drawDpadArm(canvas, Control.DPAD_DOWN, "▼")
        drawDpadArm(canvas, Control.DPAD_LEFT, "◀")
        drawDpadArm(canvas, Control.DPAD_RIGHT, "▶")
        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(9f)
        monoPaint.color = TEXT_MUTED
        canvas.drawText(labelDpadHint, dpadBlock.centerX(), dpadBlock.top - dp(8f), monoPaint)
    }

    /**
     * A pressed arm fills with cyan and draws its glyph in the background colour. The glyph is
     * pushed 4.5dp below the rect centre because drawText positions by baseline.
     */
    private fun drawDpadArm(canvas: Canvas, control: Control, glyph: String) {
        val rect = buttonRects[control] ?: return
        val pressed = pressedButtons.contains(control)
        paint.style = Paint.Style.FILL
        paint.color = if (pressed) ACCENT_CYAN else BTN_FILL
        canvas.drawRoundRect(rect, dp(10f), dp(10f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.2f)
        paint.color = if (pressed) ACCENT_CYAN else PANEL_STROKE_STRONG
        canvas.drawRoundRect(rect, dp(10f), dp(10f), paint)
        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(13f)
        monoPaint.color = if (pressed) BG_TOP else ACCENT_NEUTRAL
        canvas.drawText(glyph, rect.centerX(), rect.centerY() + dp(4.5f), monoPaint)
    }

    /**
     * The circle radius is half the rect width. Unpressed, the fill uses alpha 0x33 and the
     * outline 0xAA. The letter is 85% of the radius in size, with its baseline 32% of the radius
     * below the centre.
     */
    private fun drawFaceButton(canvas: Canvas, control: Control, letter: String, accent: Int) {
        val rect = buttonRects[control] ?: return
        val pressed = pressedButtons.contains(control)
        val cx = rect.centerX()
        val cy = rect.centerY()
        val radius = rect.width() / 2f
        paint.style = Paint.Style.FILL
        paint.color = if (pressed) accent else withAlpha(accent, 0x33)
        canvas.drawCircle(cx, cy, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = if (pressed) accent else withAlpha(accent, 0xAA)
        canvas.drawCircle(cx, cy, radius, paint)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = radius * 0.85f
        textPaint.color = if (pressed) BG_TOP else accent
        canvas.drawText(letter, cx, cy + radius * 0.32f, textPaint)
    }

    /**
     * A pressed pill fills with the accent at alpha 0xCC, outlines in the full accent and draws
     * its label in the background colour.
     */
    private fun drawMenuPill(canvas: Canvas, control: Control, label: String, accent: Int) {
        val rect = buttonRects[control] ?: return
        val pressed = pressedButtons.contains(control)
        paint.style = Paint.Style.FILL
        paint.color = if (pressed) withAlpha(accent, 0xCC) else BTN_FILL
        canvas.drawRoundRect(rect, dp(12f), dp(12f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.5f)
        paint.color = if (pressed) accent else PANEL_STROKE_STRONG
        canvas.drawRoundRect(rect, dp(12f), dp(12f), paint)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = dp(12f)
        textPaint.color = if (pressed) BG_TOP else accent
        canvas.drawText(label, rect.centerX(), rect.centerY() + dp(4.2f), textPaint)
    }

    private fun leverRefLabel(button: MappableButton): String =
        leverRefLabels[button] ?: button.name

    /**
     * The track runs 40dp inside the zone's top and bottom, and a dashed line marks zero at the
     * zone centre. A value within ±0.01 draws no fill. A positive value fills upward from the
     * centre in the lever's accent, a negative one downward in amber, and the thumb is centred at
     * centreY - leverTravel×value.
     */
    private fun drawLever(canvas: Canvas, zone: RectF, value: Float, isLeft: Boolean) {
        val accent = if (isLeft) ACCENT_RED else ACCENT_GREEN
        val centerX = zone.centerX()
        val topRef = if (isLeft) LeverAction.LEFT_UP else LeverAction.RIGHT_UP
        val bottomRef = if (isLeft) LeverAction.LEFT_DOWN else LeverAction.RIGHT_DOWN
        val labelUp = leverRefLabel(leverMapping[topRef])
        val labelDown = leverRefLabel(leverMapping[bottomRef])

        paint.style = Paint.Style.FILL
        paint.color = PANEL_FILL
        panelRect.set(zone)
        canvas.drawRoundRect(panelRect, dp(22f), dp(22f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.color = PANEL_STROKE
        canvas.drawRoundRect(panelRect, dp(22f), dp(22f), paint)

        val top = zone.top + dp(40f)
        val bottom = zone.bottom - dp(40f)
        paint.style = Paint.Style.FILL
        paint.color = TRACK_FILL
        trackRect.set(centerX - trackWidth / 2f, top, centerX + trackWidth / 2f, bottom)
        canvas.drawRoundRect(trackRect, trackWidth / 2f, trackWidth / 2f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.5f)
        paint.color = TRACK_EDGE
        canvas.drawRoundRect(trackRect, trackWidth / 2f, trackWidth / 2f, paint)

        paint.strokeWidth = dp(2f)
        paint.color = CENTER_TICK
        paint.pathEffect = dashEffect
        canvas.drawLine(
            centerX - trackWidth / 2f,
            zone.centerY(),
            centerX + trackWidth / 2f,
            zone.centerY(),
            paint
        )
        paint.pathEffect = null

        if (abs(value) > 0.01f) {
            // fillTravel is negative for negative values, so fillBottom = centre - fillTravel
            // lands below the centre; for example, value -0.5 with travel 80 ends the fill 40
            // below the centre.
            val fillTravel = leverTravel * value
            paint.style = Paint.Style.FILL
            paint.color = if (value > 0f) withAlpha(accent, 0x66) else withAlpha(ACCENT_AMBER, 0x66)
            val fillTop = if (value > 0f) zone.centerY() - fillTravel else zone.centerY()
            val fillBottom = if (value > 0f) zone.centerY() else zone.centerY() - fillTravel
            fillRect.set(
                centerX - trackWidth / 2f,
                fillTop,
                centerX + trackWidth / 2f,
                fillBottom
            )
            canvas.drawRoundRect(fillRect, trackWidth / 2f, trackWidth / 2f, paint)
        }

        val thumbCenterY = zone.centerY() - leverTravel * value
        paint.style = Paint.Style.FILL
        paint.color = PANEL_HOT
        thumbRect.set(
            centerX - trackWidth * 0.38f,
            thumbCenterY - thumbSize / 2f,
            centerX + trackWidth * 0.38f,
            thumbCenterY + thumbSize / 2f
        )
        canvas.drawRoundRect(thumbRect, dp(14f), dp(14f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        // The colour cut-offs are the analog and digital lever thresholds.
        paint.color = when {
            value > LEVER_ANALOG_THRESHOLD -> accent
            value < -LEVER_DIGITAL_THRESHOLD -> ACCENT_AMBER
            else -> CENTER_TICK
        }
        canvas.drawRoundRect(thumbRect, dp(14f), dp(14f), paint)

        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = dp(11f)
        // The up caption lights once past the analog threshold, but the down caption lights only
        // past -0.5; for example, at -0.3 the down caption stays unlit.
        textPaint.color = if (value > LEVER_ANALOG_THRESHOLD) accent else TEXT_SECONDARY
        canvas.drawText(labelUp, zone.left + dp(14f), top + dp(14f), textPaint)
        textPaint.color = if (value < -LEVER_DIGITAL_THRESHOLD) ACCENT_AMBER else TEXT_SECONDARY
        canvas.drawText(labelDown, zone.left + dp(14f), bottom + dp(4f), textPaint)

        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(10f)
        monoPaint.color = TEXT_MUTED
        // The percentage is truncated toward zero and always signed: 0.603 prints "+60%", and
        // -0.004 prints "+0%".
        canvas.drawText(
            String.format(Locale.US, "%+d%%", (value * 100f).toInt()),
            centerX,
            zone.bottom - dp(10f),
            monoPaint
        )
    }

    /**
     * The accent is green or red outside a ±0.02 dead band. Fixed arcs at 140–160° and 20–40°,
     * measured clockwise from three o'clock, sit at the lower left and lower right of the ring.
     * The inner wheel is rotated by steering×90°, clockwise for positive values, so steering 0.5
     * turns it 45°. save and restore keep that rotation off the caption.
     */
    private fun drawWheelGauge(canvas: Canvas) {
        val accent = when {
            steering > 0.02f -> ACCENT_GREEN
            steering < -0.02f -> ACCENT_RED
            else -> ACCENT_NEUTRAL
        }

        arcRect.set(
            wheelCenter.x - wheelRadius,
            wheelCenter.y - wheelRadius,
            wheelCenter.x + wheelRadius,
            wheelCenter.y + wheelRadius
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = PANEL_STROKE_STRONG
        canvas.drawCircle(wheelCenter.x, wheelCenter.y, wheelRadius, paint)

        paint.strokeWidth = dp(4f)
        // The round cap applies only to the two arcs and is reset to BUTT, since the paint is
        // shared.
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = withAlpha(ACCENT_RED, 0x88)
        canvas.drawArc(arcRect, 140f, 20f, false, paint)
        paint.color = withAlpha(ACCENT_GREEN, 0x88)
        canvas.drawArc(arcRect, 20f, 20f, false, paint)
        paint.strokeCap = Paint.Cap.BUTT

        canvas.save()
        canvas.rotate(steering * MAX_VISUAL_ANGLE_DEG, wheelCenter.x, wheelCenter.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(4f)
        paint.color = accent
        canvas.drawCircle(wheelCenter.x, wheelCenter.y, wheelRadius * 0.62f, paint)
        paint.strokeWidth = dp(3f)
        canvas.drawLine(
            wheelCenter.x,
            wheelCenter.y - wheelRadius * 0.62f,
            wheelCenter.x,
            wheelCenter.y + wheelRadius * 0.62f,
            paint
        )
        canvas.drawLine(
            wheelCenter.x,
            wheelCenter.y,
            wheelCenter.x - wheelRadius * 0.58f,
            wheelCenter.y + wheelRadius * 0.3f,
            paint
        )
        canvas.drawLine(
            wheelCenter.x,
            wheelCenter.y,
            wheelCenter.x + wheelRadius * 0.58f,
            wheelCenter.y + wheelRadius * 0.3f,
            paint
        )
        paint.style = Paint.Style.FILL
        paint.color = accent
        canvas.drawCircle(wheelCenter.x, wheelCenter.y, wheelRadius * 0.16f, paint)
        canvas.restore()

        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(9f)
        // Missing sensor takes priority over the calibration state.
        val sensorLabel = when {
            !sensorAvailable -> labelSensorMissing
            calibrated -> labelSensorActive
            else -> labelSensorCalibrating
        }
        // Amber appears only while the sensor is present but uncalibrated.
        monoPaint.color = if (calibrated || !sensorAvailable) TEXT_MUTED else ACCENT_AMBER
        canvas.drawText(sensorLabel, wheelCenter.x, wheelCenter.y + wheelRadius + dp(14f), monoPaint)
    }

    private fun drawActionButton(canvas: Canvas, control: Control, label: String, accent: Int) {
        val rect = buttonRects[control] ?: return
        val pressed = pressedButtons.contains(control)
        paint.style = Paint.Style.FILL
        paint.color = if (pressed) accent else BTN_FILL
        canvas.drawRoundRect(rect, dp(14f), dp(14f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.5f)
        paint.color = if (pressed) accent else PANEL_STROKE_STRONG
        canvas.drawRoundRect(rect, dp(14f), dp(14f), paint)

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = dp(12f)
        textPaint.color = if (pressed) BG_TOP else accent
        // textPaint's size and colour are set here before fitting, because the fitting code
        // changes the size in place.
        drawFittedActionLabel(canvas, label, rect)
    }

    /**
     * First shrinks the label to fit on one line. If that drops below 9.5dp and the label contains
     * a space, it restarts at 12dp, wraps into at most 3 lines and scales the whole block. Lines
     * are stacked by fontSpacing and centred vertically, with baseline = block top + index×spacing
     * - ascent, where ascent is negative. For example, two lines of spacing 14 in a rect centred
     * at 100 give a block top of 86.
     */
    private fun drawFittedActionLabel(canvas: Canvas, label: String, rect: RectF) {
        val availableW = rect.width() - dp(10f)
        val availableH = rect.height() - dp(8f)
        if (availableW <= 0f || availableH <= 0f) return

        fitTextSize(textPaint, label, availableW)
        var lines = listOf(label)

        if (textPaint.textSize < dp(ACTION_SINGLE_LINE_MIN_DP) && label.contains(' ')) {
            textPaint.textSize = dp(ACTION_TEXT_DP)
            lines = wrapActionLabel(label, textPaint, availableW)
            fitActionBlock(lines, availableW, availableH)
        }

        val lineHeight = textPaint.fontSpacing
        val blockHeight = lineHeight * lines.size
        val firstLineTop = rect.centerY() - blockHeight / 2f
        lines.forEachIndexed { index, line ->
            val baseline = firstLineTop + index * lineHeight - textPaint.fontMetrics.ascent
            canvas.drawText(line, rect.centerX(), baseline, textPaint)
        }
    }

    /**
     * Wraps greedily. A word starts a new line only when the current line is non-empty, adding it
     * would overflow, and fewer than ACTION_MAX_LINES-1 lines have been closed. After that, every
     * remaining word goes on the last line whatever its width, and fitActionBlock shrinks it. A
     * single word returns the label untouched.
     */
    private fun wrapActionLabel(label: String, paint: Paint, maxWidth: Float): List<String> {
        val words = label.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.size <= 1) return listOf(label)

        val lines = ArrayList<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (current.isNotEmpty() && paint.measureText(candidate) > maxWidth && lines.size < ACTION_MAX_LINES - 1) {
                lines.add(current)
                current = word
            } else {
                current = candidate
            }
        }
        if (current.isNotEmpty()) {
            lines.add(current)
        }
        return lines
    }

    /**
     * The scale is the smaller of maxWidth over the widest overflowing line and maxHeight over the
     * block height. For example, a 120-wide line in 90 gives 0.75, and 3×16=48 in 40 gives 0.83,
     * so 12dp becomes 9dp. The 8dp floor means text at the floor can still exceed the box.
     */
    private fun fitActionBlock(lines: List<String>, maxWidth: Float, maxHeight: Float) {
        var widthScale = 1f
        for (line in lines) {
            val lineWidth = textPaint.measureText(line)
            if (lineWidth > maxWidth) {
                widthScale = minOf(widthScale, maxWidth / lineWidth)
            }
        }
        val blockHeight = textPaint.fontSpacing * lines.size
        val heightScale = if (blockHeight > maxHeight) maxHeight / blockHeight else 1f
        val scale = minOf(widthScale, heightScale)
        if (scale < 1f) {
            textPaint.textSize = (textPaint.textSize * scale).coerceAtLeast(dp(ACTION_TEXT_MIN_DP))
        }
    }

    /**
     * Shrinks proportionally and never grows; for example, 12dp text measuring 120px in a 90px
     * slot becomes 9dp, floored at 7dp. Because the shrink sticks on the Paint, callers set
     * textSize before each call.
     */
    private fun fitTextSize(paint: Paint, label: String, maxWidth: Float) {
        if (maxWidth <= 0f) return
        val textWidth = paint.measureText(label)
        if (textWidth > maxWidth) {
            val scaled = paint.textSize * maxWidth / textWidth
            paint.textSize = scaled.coerceAtLeast(dp(7f))
        }
    }

    private fun drawAdBanner(canvas: Canvas) {
        // An empty rect, meaning no room or menu layout, skips the placeholder entirely.
        if (adBannerRect.isEmpty) return

        paint.style = Paint.Style.FILL
        paint.color = 0x0FFFFFFF
        canvas.drawRoundRect(adBannerRect, dp(12f), dp(12f), paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.2f)
        paint.pathEffect = dashEffect
        paint.color = PANEL_STROKE_STRONG
        canvas.drawRoundRect(adBannerRect, dp(12f), dp(12f), paint)
        paint.pathEffect = null

        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(9f)
        monoPaint.color = TEXT_MUTED
        canvas.drawText(labelAdBanner, adBannerRect.centerX(), adBannerRect.centerY() + dp(3f), monoPaint)
    }

    private fun shortServerLabel(): String {
        val withoutProtocol = serverLabel.substringAfter("://")
        return withoutProtocol.substringBeforeLast("/ws")
    }

    private fun drawConfigBar(canvas: Canvas) {
        val rect = buttonRects[Control.CONFIG] ?: return
        val pressed = pressedButtons.contains(Control.CONFIG)
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        paint.color = if (pressed) 0x33FFB13B else 0x16FFFFFF
        canvas.drawRoundRect(rect, dp(10f), dp(10f), paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.4f)
        paint.color = if (pressed) ACCENT_AMBER else 0x80FFB13B.toInt()
        canvas.drawRoundRect(rect, dp(10f), dp(10f), paint)

        paint.style = Paint.Style.FILL
        monoPaint.textAlign = Paint.Align.CENTER
        monoPaint.textSize = dp(10f)
        monoPaint.color = if (pressed) TEXT_PRIMARY else 0xFFC7D3E2.toInt()
        // The text is limited to the bar width minus 30dp, which leaves room for the chevron at
        // the right edge. Since textSize is set to 10dp just before, shrinks from earlier frames
        // do not pile up.
        fitTextSize(monoPaint, configLabel, rect.width() - dp(30f))
        canvas.drawText(configLabel, rect.centerX(), rect.centerY() + dp(3.5f), monoPaint)

        monoPaint.textSize = dp(14f)
        monoPaint.color = if (pressed) ACCENT_AMBER else 0xCCFFB13B.toInt()
        canvas.drawText("›", rect.right - dp(12f), rect.centerY() + dp(4.5f), monoPaint)
    }

    /**
     * A pointer binds to a control only at its own down event and keeps that binding until up or
     * cancel, even if it slides onto another control. ACTION_MOVE reports all pointers at once, so
     * every bound pointer is re-applied. Returning true on every event keeps the rest of the
     * gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                val control = hitTest(event.getX(index), event.getY(index))
                if (control != null) {
                    pointerTargets.put(pointerId, control.ordinal)
                    applyPointerDown(control, event.getY(index))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (index in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(index)
                    // -1 means the pointer landed on nothing, for example on the D-pad centre or
                    // empty menu space, and is ignored.
                    val targetOrdinal = pointerTargets[pointerId, -1]
                    if (targetOrdinal >= 0) {
                        val control = Control.values()[targetOrdinal]
                        applyPointerMove(control, event.getX(index), event.getY(index))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // Cancel releases every control at once, since no per-pointer up events
                    // follow.
                    pointerTargets.clear()
                    releaseAllControls()
                } else {
                    val index = event.actionIndex
                    val pointerId = event.getPointerId(index)
                    val targetOrdinal = pointerTargets[pointerId, -1]
                    // The binding is dropped before releasing, so a reused pointer id starts
                    // clean.
                    pointerTargets.delete(pointerId)
                    if (targetOrdinal >= 0) {
                        applyPointerUp(Control.values()[targetOrdinal])
                    }
                    // performClick runs only when the last finger lifts, once per gesture, for
                    // accessibility services.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        performClick()
                    }
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * Button rectangles are checked first, in placement order. Menu mode stops there. In race mode
     * the lever zones come next, and any other spot goes to the lever on its half, so a touch in
     * the centre gap still drives a lever; for example, x 300 in an 800-wide view picks the left
     * lever.
     */
    private fun hitTest(x: Float, y: Float): Control? {
        buttonRects.entries.firstOrNull { it.value.contains(x, y) }?.let { return it.key }
        if (mode.isMenu) return null
        if (leftZone.contains(x, y)) return Control.LEFT_LEVER
        if (rightZone.contains(x, y)) return Control.RIGHT_LEVER
        return if (x < width / 2f) Control.LEFT_LEVER else Control.RIGHT_LEVER
    }

    /**
     * Only y matters for levers. Digital controls join pressedButtons with a key haptic. CENTER
     * and CONFIG also call the listener after scheduling a redraw. AD_BANNER falls into the else
     * branch, yet emitState still runs for every down.
     */
    private fun applyPointerDown(control: Control, y: Float) {
        when (control) {
            Control.LEFT_LEVER,
            Control.RIGHT_LEVER -> applyLever(control, y)
            Control.CAMERA,
            Control.START,
            Control.BACK,
            Control.BTN_A,
            Control.BTN_B,
            Control.BTN_X,
            Control.BTN_Y,
            Control.TRIGGER_L,
            Control.TRIGGER_R,
            Control.SHOULDER_L,
            Control.SHOULDER_R,
            Control.DPAD_UP,
            Control.DPAD_DOWN,
            Control.DPAD_LEFT,
            Control.DPAD_RIGHT -> {
                pressedButtons.add(control)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                invalidate()
            }
            Control.CENTER -> {
                pressedButtons.add(control)
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                invalidate()
                listener?.onCalibrateRequested()
            }
            Control.CONFIG -> {
                pressedButtons.add(control)
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                invalidate()
                listener?.onSettingsRequested()
            }
            else -> Unit
        }
        emitState()
    }

    /**
     * Levers follow y. A button stays pressed while the finger stays within 26dp of its rect;
     * leaving that area releases it, and coming back does not press it again, because this method
     * only removes. CONFIG is skipped, so its highlight lasts until the finger lifts.
     */
    private fun applyPointerMove(control: Control, x: Float, y: Float) {
        when (control) {
            Control.LEFT_LEVER,
            Control.RIGHT_LEVER -> applyLever(control, y)
            Control.CONFIG -> Unit
            else -> {
                val rect = buttonRects[control] ?: return
                val tolerance = dp(26f)
                val hotRect = RectF(
                    rect.left - tolerance,
                    rect.top - tolerance,
                    rect.right + tolerance,
                    rect.bottom + tolerance
                )
                if (!hotRect.contains(x, y)) {
                    if (pressedButtons.remove(control)) {
                        invalidate()
                        emitState()
                    }
                }
            }
        }
    }

    /**
     * A lever springs back to 0 as soon as its finger lifts. Other controls emit only if they were
     * still pressed, so a button already released by sliding away emits nothing more.
     */
    private fun applyPointerUp(control: Control) {
        when (control) {
            Control.LEFT_LEVER -> {
                leftValue = 0f
                leftEngaged = false
                invalidate()
                emitState()
            }
            Control.RIGHT_LEVER -> {
                rightValue = 0f
                rightEngaged = false
                invalidate()
                emitState()
            }
            else -> {
                if (pressedButtons.remove(control)) {
                    invalidate()
                    emitState()
                }
            }
        }
    }

    /**
     * Zeroes both levers, empties pressedButtons and emits one state with everything released.
     * Callers clear pointerTargets before calling, so no bound pointer re-applies old input
     * afterwards.
     */
    private fun releaseAllControls() {
        leftValue = 0f
        rightValue = 0f
        leftEngaged = false
        rightEngaged = false
        pressedButtons.clear()
        invalidate()
        emitState()
    }

    /**
     * For example, with centre 231, travel 84.6 and the finger at y 180, the value is
     * (231-180)/84.6 ≈ 0.60; at y 400 it clamps to -1. The tick haptic fires only when the value
     * rises past 0.15, so downward travel never engages.
     */
    private fun applyLever(control: Control, y: Float) {
        val zone = if (control == Control.LEFT_LEVER) leftZone else rightZone
        val nextValue = ((zone.centerY() - y) / leverTravel).coerceIn(-1f, 1f)
        val engaged = nextValue > LEVER_ANALOG_THRESHOLD
        if (control == Control.LEFT_LEVER) {
            leftValue = nextValue
            if (engaged && !leftEngaged) {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
            leftEngaged = engaged
        } else {
            rightValue = nextValue
            if (engaged && !rightEngaged) {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
            rightEngaged = engaged
        }
        invalidate()
        emitState()
    }

    /**
     * Builds a fresh snapshot on every call, so listeners always receive the full current state
     * rather than a delta.
     */
    private fun emitState() {
        listener?.onStateChanged(snapshotState())
    }

    /**
     * Keeps the colour's RGB and replaces only its alpha, clamped to 0..255.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha.coerceIn(0, 255)
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    companion object {
        /**
         * The analog threshold is the dead zone below which a lever outputs 0 analog; the digital
         * threshold is the travel a mapped button needs to count as pressed. Both also set the
         * lever colour cut-offs.
         */
        private const val LEVER_ANALOG_THRESHOLD = 0.15f
        private const val LEVER_DIGITAL_THRESHOLD = 0.5f
        /**
         * The wheel rotation in degrees at steering ±1.
         */
        private const val MAX_VISUAL_ANGLE_DEG = 90f
        /**
         * Action label sizes in dp: the wrapped starting size, the block floor, and the
         * single-line size below which wrapping is tried.
         */
        private const val ACTION_TEXT_DP = 12f
        private const val ACTION_TEXT_MIN_DP = 8f
        private const val ACTION_SINGLE_LINE_MIN_DP = 9.5f
        private const val ACTION_MAX_LINES = 3
        /**
         * Colours are ARGB ints. Literals with a high alpha exceed Int.MAX_VALUE and are typed
         * Long in Kotlin, so they need .toInt().
         */
        private const val BG_TOP = 0xFF0B0E13.toInt()
        private const val BG_MID = 0xFF141A22.toInt()
        private const val BG_BOTTOM = 0xFF0B0E13.toInt()

        private const val PANEL_FILL = 0x12FFFFFF
        private const val PANEL_STROKE = 0x26FFFFFF
        private const val PANEL_STROKE_STRONG = 0x33FFFFFF
        private const val PANEL_HOT = 0xF21A2230.toInt()

        private const val BTN_FILL = 0x1AFFFFFF

        private const val TRACK_FILL = 0x33000000
        private const val TRACK_EDGE = 0x3DFFFFFF
        private const val CENTER_TICK = 0x66FFFFFF

        private const val ACCENT_GREEN = 0xFF2EE07A.toInt()
        private const val ACCENT_RED = 0xFFFF4D5E.toInt()
        private const val ACCENT_AMBER = 0xFFFFB13B.toInt()
        private const val ACCENT_CYAN = 0xFF35C8F2.toInt()
        private const val ACCENT_VIOLET = 0xFF9E7BFF.toInt()
        private const val ACCENT_NEUTRAL = 0xFFB6C2D2.toInt()

        private const val TEXT_PRIMARY = 0xFFEAF2FF.toInt()
        private const val TEXT_SECONDARY = 0xFF8FA0B5.toInt()
        private const val TEXT_MUTED = 0xFF6C7C90.toInt()
    }
}

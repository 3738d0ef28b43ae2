package com.dalnerel.quoteofday.interaction

/**
 * Pure per-gesture arbitration state machine (no Compose, no clock of its own).
 *
 * Axis binding: each `begin` resolves a scope from the region table and `track` locks an axis that is
 * held until `end`, so a later opposite-direction movement cannot retarget the gesture.
 *
 * Press cancellation: a per-gesture `pressOwner` set via [claimPress] lets the owner's clicks be
 * suppressed once that gesture has locked an axis ([isPressSilenced]); presses whose gesture never
 * moved past touch slop pass through.
 *
 * `begin` / `track` / `end` / [abort] are driven explicitly by the caller.
 */
class GestureArbiter(touchSlopPx: Float = 10f) {
    /**
     * The gate threshold is the touch slop, so a press whose gesture stays under it is never
     * silenced.
     */
    private val gate = GestureAxisGate(touchSlopPx)
    private val pointers = PointerVelocityTracker()

    /** The scope the current gesture addresses, resolved once at `begin` and held until `end`. */
    var scope: GestureScope? = null
        private set

    /**
     * The axis this gesture has locked. It is set by `track()` and held until `end()` clears it;
     * it is never re-derived mid-gesture.
     */
    var lockedAxis: DragAxis? = null
        private set

    /** Whether this gesture has locked an axis; kept after `end()` until the next `begin` or [abort]. */
    private var didLockAxis: Boolean = false

    /** The press-owner context claimed by the *current* gesture via [claimPress]. */
    private var pressOwner: Any? = null

    /** A press context waiting to be adopted by the next gesture (see [claimPress]). */
    private var pendingPressOwner: Any? = null

    /** The region table the arbiter resolves scopes against. */
    var regions: GestureRegionTable = GestureRegionTable.EMPTY

    /** The release velocity estimated from the samples fed to [track]. */
    val releaseVelocity: Velocity
        get() = pointers.velocity()

    /**
     * True from begin to end; scopeAt never returns null, so every begin starts tracking.
     */
    val isTracking: Boolean
        get() = scope != null

    /**
     * Starts a gesture at [x, y]: resolves its scope from [regions] and adopts any pending press owner.
     */
    fun begin(x: Float, y: Float) {
        gate.reset()
        pointers.reset()
        lockedAxis = null
        didLockAxis = false
        scope = regions.scopeAt(x, y)
        // A claim made while idle is adopted here and then cleared, so it applies to exactly one
        // gesture.
        pressOwner = pendingPressOwner
        pendingPressOwner = null
    }

    /**
     * Feeds one delta and returns the axis when this is the moment the gesture commits to it, else null.
     * Once locked it never changes for the rest of the gesture.
     */
    fun track(dx: Float, dy: Float, timeSeconds: Double): DragAxis? {
        // dx and dy are offsets from the gesture start: the tracker differences them into velocity
        // and the gate compares their size with the slop. Samples are pushed before the slop
        // check, so sub-slop movement still counts toward velocity.
        pointers.push(dx, dy, timeSeconds)
        // The gate returns null both below slop and after locking, so the assignments below run
        // once per gesture.
        val axis = gate.update(dx, dy) ?: return null
        lockedAxis = axis
        didLockAxis = true
        return axis
    }

    /** Claims the press for [token]: for the current gesture while tracking, otherwise for the next one. */
    fun claimPress(token: Any) {
        // After end() scope is null, so a claim made before the next begin waits in
        // pendingPressOwner.
        if (isTracking) pressOwner = token else pendingPressOwner = token
    }

    /** Releases a press context that is no longer meaningful, before any gesture has adopted it. */
    fun releasePress(token: Any) {
        if (pendingPressOwner === token) pendingPressOwner = null
    }

    /** True when [token] owns the press of a gesture that has locked an axis, so its clicks must not fire. */
    fun isPressSilenced(token: Any): Boolean =
        pressOwner === token && didLockAxis

    /** Finishes the gesture but keeps the velocity samples for the release velocity. */
    fun end() {
        // didLockAxis and pressOwner are kept, so isPressSilenced still answers for clicks checked
        // after release.
        gate.reset()
        lockedAxis = null
        scope = null
    }

    /** Cancels the gesture entirely, clearing press owners and velocity samples as well. */
    fun abort() {
        // end() clears gate, axis and scope; the lines below clear what end() keeps.
        end()
        didLockAxis = false
        pressOwner = null
        pendingPressOwner = null
        pointers.reset()
    }
}

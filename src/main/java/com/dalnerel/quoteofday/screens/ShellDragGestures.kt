/*
 * Handles pointer input for the app shell: each single-finger gesture is probed on the Initial
 * pass, so the container sees events before its children. The gesture is assigned to a region
 * derived from the reveal progress and the preview-slot and config rectangles. While the finger
 * moves, vertical drags update shell.revealProgress or shell.themeDrag. On release, the gesture
 * either launches a reveal settle animation or resolves a theme step through the repository and
 * calls animateSettle. shell.lockedAxis is cleared at both the start and the end of every gesture.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dalnerel.quoteofday.components.RevealMotion
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.interaction.DragAxis
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.interaction.GestureScope
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.ThemeSwipeModel
import com.dalnerel.quoteofday.state.ShellState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// AppShell 手势输入：单指 Initial 探针，按 slot/config rect 划分区域协调互斥手势，
// 拖动中驱动楼层显现或主题拖拽，松手时分派楼层显现 settle 或主题 settle。
suspend fun PointerInputScope.shellDragGestures(
    arbiter: GestureArbiter,
    isSplit: Boolean,
    containerWidthPx: Float,
    containerHeightPx: Float,
    density: Float,
    shell: ShellState,
    containerHeightDp: Float,
    coroutineScope: CoroutineScope,
    repository: OracleRepository,
    animateSettle: (target: Float, preset: MotionPreset) -> Unit,
    slotRect: MutableState<Rect?>,
    configRect: MutableState<Rect?>,
    configScrollAtTop: MutableState<Boolean>
) {
    awaitEachGesture {
        // Initial pass：父容器先于子项拿到 pointer。
        val down = awaitFirstDown(pass = PointerEventPass.Initial)
        // Regions are rebuilt on every touch-down from the current reveal progress and the latest
        // measured rectangles, so hit areas follow layout and reveal changes between gestures.
        arbiter.regions =
            gestureRegions(
                isSplit = isSplit,
                containerWidth = containerWidthPx,
                containerHeight = containerHeightPx,
                gap = Spacing.md.value * density,
                progress = shell.revealProgress,
                previewSlot = slotRect.value,
                config = configRect.value
            )
        arbiter.begin(down.position.x, down.position.y)
        shell.lockedAxis = null
        // Captured once so that each move computes progress from the gesture's starting point plus
        // the total offset since down, rather than accumulating per-event deltas.
        val revealStart = shell.revealProgress
        var finished = false
        // 指针从事件中消失视为取消：不带松手速度
        var released = true
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                released = false
                finished = true
            } else {
                val tdx = change.position.x - down.position.x
                val tdy = change.position.y - down.position.y
                // A null result leaves whatever axis was already stored in shell.lockedAxis
                // untouched.
                arbiter.track(tdx, tdy, change.uptimeMillis / 1000.0)?.let {
                    shell.lockedAxis = it
                }
                // In CONFIG scope, the reveal follows the finger only while the config content
                // reports it is scrolled to the top; otherwise the vertical drag is left for that
                // content.
                if (
                    !isSplit &&
                    shell.lockedAxis == DragAxis.VERTICAL &&
                    arbiter.scope == GestureScope.CONFIG &&
                    configScrollAtTop.value
                ) {
                    shell.revealProgress = RevealMotion.progress(
                        start = revealStart,
                        translationDp = tdy / density,
                        heightDp = containerHeightDp
                    )
                }
                if (
                    !isSplit &&
                    shell.lockedAxis == DragAxis.VERTICAL &&
                    arbiter.scope?.revealsFloors() == true
                ) {
                    shell.revealProgress = RevealMotion.progress(
                        start = revealStart,
                        translationDp = tdy / density,
                        heightDp = containerHeightDp
                    )
                }
                if (
                    arbiter.scope == GestureScope.PREVIEW_SLOT &&
                    shell.lockedAxis == DragAxis.VERTICAL
                ) {
                    // The raw offset is converted from px to dp before it is mapped to a theme
                    // drag position.
                    shell.themeDrag = ThemeSwipeModel.dragPosition(tdy / density)
                }
                if (!change.pressed) finished = true
                else {
                    // Vertical drags are consumed here so children on the later passes do not also
                    // react. CONFIG is excluded so its own scrolling still receives the movement.
                    if (
                        shell.lockedAxis == DragAxis.VERTICAL &&
                        arbiter.scope != GestureScope.CONFIG
                    ) change.consume()
                }
            }
            if (finished) break
        }
        // Scope and axis are read before arbiter.end() and before lockedAxis is cleared below, so
        // the release decision uses the gesture's final state.
        val finishedScope = arbiter.scope
        val finishedAxis = shell.lockedAxis
        // px/s becomes dp/s; for example, 600 px/s at density 2 gives 300 dp/s.
        val velocityDpPerSec = arbiter.releaseVelocity.y / density
        arbiter.end()
        shell.lockedAxis = null
        if (
            finishedAxis == DragAxis.VERTICAL &&
            (
                finishedScope?.revealsFloors() == true ||
                (
                    finishedScope == GestureScope.CONFIG &&
                        configScrollAtTop.value
                )
                )
        ) {
            if (!isSplit) {
                // A cancelled gesture passes zero velocity, so only the current progress decides
                // where the reveal settles.
                val settle = RevealMotion.settle(
                    progress = shell.revealProgress,
                    velocityDp = if (released) velocityDpPerSec else 0f,
                    heightDp = containerHeightDp
                )
                val settleFrom = shell.revealProgress
                coroutineScope.launch {
                    SettleAnimation(settleFrom, settle, shell)(this)
                }
            }
            // Reveal gestures never reach the theme path; in split mode they end here with no
            // settle launched.
            return@awaitEachGesture
        }
        if (finishedScope != GestureScope.PREVIEW_SLOT) return@awaitEachGesture
        if (released) {
            val (target, decision) = ThemeSwipeModel.settle(
                translation = shell.themeDrag,
                velocity = velocityDpPerSec
            )
            // A target of 0 means no theme step; the drag only animates back through
            // animateSettle.
            if (target != 0) {
                val family = shell.family
                val nextTheme = repository.stepTheme(family, target)
                if (nextTheme != null) shell.requestThemeCenter(family, nextTheme)
            }
            animateSettle(decision.target, decision.preset)
        } else {
            // On cancellation the theme drag snaps back to 0 without any theme change.
            animateSettle(0f, MotionPreset.SNAP)
        }
    }
}

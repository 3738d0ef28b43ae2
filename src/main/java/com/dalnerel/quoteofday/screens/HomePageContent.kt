/*
 * Connects the home screen to the oracle repository and to UI state owned by the caller. On each
 * composition it reads the payload and config from the state delegate and passes them to
 * HomeScreen together with callbacks. Callbacks for rects and scroll position write into the
 * caller's MutableStates. Style edits go to the repository under the shell's current family. A
 * mood or glow choice that fails its check shows a toast and writes nothing.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.state.ShellState
import com.dalnerel.quoteofday.state.ToastChannel
import com.dalnerel.quoteofday.widget.WidgetRenderer

/**
 * Holds no state of its own and only writes the MutableStates it is given.
 */
internal class HomePageContent(
    private val shell: ShellState,
    private val arbiter: GestureArbiter,
    private val stateDelegate: State<OracleRepository.OracleState>,
    private val toastChannel: ToastChannel,
    private val repository: OracleRepository,
    private val slotRect: MutableState<Rect?>,
    private val configRect: MutableState<Rect?>,
    private val configScrollAtTop: MutableState<Boolean>,
    private val showingPlus: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading stateDelegate.value during composition subscribes this composable, so a new
        // payload or config recomposes HomeScreen.
        val dayPayload = stateDelegate.value.payload
        val displayedConfig = stateDelegate.value.config
        // The callbacks read stateDelegate.value again when they fire, not the dayPayload captured
        // here, so their checks use the state at the time of the tap.
        HomeScreen(
            payload = dayPayload,
            config = displayedConfig,
            shell = shell,
            arbiter = arbiter,
            onSlotRect = { slotRect.value = it },
            onConfigRect = { configRect.value = it },
            onConfigAtTop = { configScrollAtTop.value = it },
            onMood = { mood ->
                // A mood can only be picked on a plus day whose mood text is ready.
                val validatedMood = mood?.takeIf { m ->
                    stateDelegate.value.payload?.let { pl ->
                        pl.tier == "plus" && pl.moods[m]?.text?.isNotEmpty() == true
                    } == true
                }
                if (mood != null && validatedMood == null) {
                    // Example: a non-null mood on a plus day whose mood text is empty gives
                    // validatedMood null, so the code shows this toast and does not call setMood.
                    toastChannel.show("准备中，请稍后")
                } else {
                    // mood is null only when it is being cleared, since a rejected non-null
                    // pick goes to the toast branch, so this either clears the mood or stores a
                    // validated one.
                    repository.setMood(validatedMood)
                }
            },
            onFont = { repository.setFont(it, shell.family) },
            onAlignment = { repository.setAlignment(it, shell.family) },
            onItalic = { repository.setItalic(it, shell.family) },
            onBold = { repository.setBold(it, shell.family) },
            onPoeticBreak = { repository.setPoeticBreak(it, shell.family) },
            onGlow = { on ->
                val family = shell.family
                val themeIndex = CardAppearanceFactory.themeIndex(stateDelegate.value.config, family)
                // Glow is only allowed on dark themes.
                if (on && !WidgetRenderer.getTheme(themeIndex).isDark) {
                    toastChannel.show("光影效果适用于深色背景")
                } else {
                    // Turning glow off skips the theme check and is always written. Only turning
                    // it on needs a dark theme.
                    repository.setGlow(on, family)
                }
            },
            onInk = { repository.setQuoteInk(it, shell.family) },
            onLockedTap = { showingPlus.value = true },
            onCardTap = {
                toastChannel.show(
                    if (stateDelegate.value.config.isPlusActive) "在下方选择今天的心情"
                    else "开通 Plus 后可选择心情"
                )
            },
            onThemeSelected = { family: HomeFamily, i: Int -> repository.setTheme(i, family) },
            loading = stateDelegate.value.dayPending,
        )
    }
}

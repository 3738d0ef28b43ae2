/*
 * Lays out the app shell inside a BoxWithConstraints. The measured constraints are converted to
 * dp, and the history and home pages are then either placed in two equal columns when isSplit is
 * true or handed to RevealCanvas, which is driven by the shell's reveal progress. ShellChrome is
 * composed after the pages in the same box, so it draws above them, and it forwards the caller's
 * curtain, save, favorite and settings callbacks. The state holders are passed straight through to
 * the home page.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.components.RevealCanvas
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.state.ShellState
import com.dalnerel.quoteofday.state.ToastChannel

@Composable
internal fun BoxWithConstraintsScope.AppShellBoxContent(
    density: Float,
    isSplit: Boolean,
    shell: ShellState,
    arbiter: GestureArbiter,
    containerHeightDp: Float,
    toggleReveal: () -> Unit,
    saveCurrentCard: () -> Unit,
    favoriteOnDisplayed: Boolean,
    toggleFavorite: () -> Unit,
    repository: OracleRepository,
    oracleState: State<OracleRepository.OracleState>,
    toastChannel: ToastChannel,
    slotRect: MutableState<Rect?>,
    configRect: MutableState<Rect?>,
    configScrollAtTop: MutableState<Boolean>,
    showingPlus: MutableState<Boolean>,
    history: HistoryTimelineState,
    showingSettings: MutableState<Boolean>,
) {
    // Constraints are in pixels, so dividing by density gives dp; for example, 1080 px at density
    // 2.75 is about 392.7 dp.
    val wDp = constraints.maxWidth / density
    val hDp = constraints.maxHeight / density

    // Both pages are built once and placed either side by side (split)
    // or layered inside the reveal canvas.
    val homePage = @Composable {
        // HomePageContent returns a composable, and the trailing () invokes it here.
        HomePageContent(
            shell, arbiter, oracleState, toastChannel, repository,
            slotRect, configRect, configScrollAtTop, showingPlus,
        )()
    }

    val historyPage = @Composable { modifier: Modifier, widthDp: Float ->
        historyPage(history, shell)(modifier, widthDp)
    }

    if (isSplit) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            historyPage(
                Modifier.weight(1f).fillMaxHeight(),
                (wDp - Spacing.md.value) / 2f,
            )
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
            ) {
                homePage()
            }
        }
    } else {
        // Progress is passed as a function reference, so the canvas reads the current value
        // whenever it calls it instead of a captured number.
        RevealCanvas(
            progress = shell::revealProgress,
            pageHeightDp = hDp,
            history = { historyPage(Modifier, wDp) },
            home = homePage,
        )
    }

    ShellChrome(
        state = shell,
        arbiter = arbiter,
        isSplitLayout = isSplit,
        containerHeight = if (isSplit) containerHeightDp else hDp,
        onToggleCurtain = toggleReveal,
        onSave = saveCurrentCard,
        isFavoriteEnabled = favoriteOnDisplayed,
        onToggleFavorite = toggleFavorite,
        onOpenSettings = { showingSettings.value = true; repository.ensureDeviceId() },
    )
}

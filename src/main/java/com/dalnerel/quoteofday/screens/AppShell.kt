/*
 * Builds the app's root Compose screen, which reads the repository's state flow and keeps the
 * shell's flags in remembered state. Taps, saving, favorites, export and diagnostics are sent to
 * helpers, and their results come back as toasts. The content sits under a full-size pointer-input
 * layer whose sizes come from the layout constraints. Settings, anniversary list, letter, Plus,
 * share-export and toast overlays are stacked in one Box, so each later one draws on top.
 * gestureRegions turns the layout into a gesture region table, ShellChrome adapts the floor chrome
 * to split layout, and applyFavoriteToggle runs the favorite toggle on the IO thread.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.SaveResult
import com.dalnerel.quoteofday.components.FloorChrome
import com.dalnerel.quoteofday.components.HistoryTimeline
import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.components.ToastHost
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.history.toCardPayload
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.interaction.GestureRegion
import com.dalnerel.quoteofday.interaction.GestureRegionTable
import com.dalnerel.quoteofday.interaction.GestureScope
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.network.DiagnosticUpload
import com.dalnerel.quoteofday.share.ShareExportOverlay
import com.dalnerel.quoteofday.state.ShellState
import com.dalnerel.quoteofday.state.ToastChannel
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each toast stays this long after it becomes current; the effect keyed on the current toast then
 * dismisses it by its token.
 */
private const val TOAST_DURATION_MS = 2000L

/**
 * Reveal progress at or above this value counts as history open: 0.49 still shows today, 0.5 shows
 * the selected history date.
 */
private const val HISTORY_OPEN_THRESHOLD = 0.5f

private const val SAVE_LOG_TAG = "QuoteOfDay.save"

/**
 * requestedFamily may be null; when present, its current value picks the first widget size slot
 * and later emissions change it, while keys that indexOfKey cannot map leave sizeIndex as it is.
 */
@Composable
fun AppShell(requestedFamily: StateFlow<String?>? = null) {
    val context = LocalContext.current
    // 这里用了 remember 不会每次父层级 Recompose 都重新 new
    val repository = remember { OracleRepository.get(context) }
    // The State object itself is kept so it can be passed to AppShellBoxContent, while `state`
    // below reads its value in this composable.
    val oracleState = repository.state.collectAsState()
    val state by oracleState
    // The requested slot is applied once here, before the first frame, so the first layout already
    // uses the requested size instead of waiting for the effect below.
    val shellState = remember {
        ShellState().also { initialState ->
            // 初始尺寸取自请求的小组件槽位
            WidgetSlot.indexOfKey(requestedFamily?.value)
                ?.let { parsedIndex -> initialState.sizeIndex = parsedIndex }
        }
    }
    // Keyed on the flow instance, so a different flow restarts collection; a StateFlow replays its
    // current value, so the first emission repeats the initial slot.
    LaunchedEffect(requestedFamily) {
        requestedFamily?.let { dataflow -> dataflow.collect {
            WidgetSlot.indexOfKey(it)?.let { index -> shellState.sizeIndex = index } } }
    }

    val gestureArbiter = remember { GestureArbiter() }
    val toastChannel = remember { ToastChannel() }
    val scope = rememberCoroutineScope()
    // LocalDensity.current 是当前设备当前 Android 窗口上下文的屏幕密度
    val density = LocalDensity.current

    // These MutableState holders are shared by the gesture handler and the content: the content
    // can write bounds that the gesture code then reads, and null means no bounds yet.
    val previewSlotBounds = remember { mutableStateOf<Rect?>(null) }
    val configBounds = remember { mutableStateOf<Rect?>(null) }
    // Plus and config flags are kept as State holders because AppShellBoxContent receives them;
    // the delegated vars read and write the same state here.
    val plusScreenShowing = remember { mutableStateOf(false) }
    var isPlusScreenShowing by plusScreenShowing
    val configPresented = remember { mutableStateOf(false) }
    var isConfigPresented by configPresented
    val configScrollAtTop = remember { mutableStateOf(true) }
    var isAnniversaryListPresented by remember { mutableStateOf(false) }
    var isLetterOverlayShown by remember { mutableStateOf(false) }
    var isShareExportPresented by remember { mutableStateOf(false) }
    var shareExportPayload by remember { mutableStateOf<WidgetDataStore.DayPayload?>(null) }
    // Used as the key around SettingsScreen, so each anniversary change throws away and rebuilds
    // the settings screen's remembered state.
    var anniversaryChangeCount by remember { mutableIntStateOf(0) }
    val historyTimelineState = remember { HistoryTimelineState() }


    val clipboardManager = LocalClipboardManager.current
    // "Today" is the calendar date in the Asia/Shanghai zone, not the device zone; the save and
    // favorite paths compare against this value.
    val todayChina = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    // derivedStateOf makes readers recompose only when the boolean flips, not on every animation
    // frame of revealProgress.
    val isHistoryOpen by remember { derivedStateOf { shellState.revealProgress >= HISTORY_OPEN_THRESHOLD } }
    // 当前展示的日期
    val activeDate = HistoryTimeline.targetDate(
        isHistoryOpen,
        historyTimelineState.selectedDate,
        todayChina,
    )
    val activeRecord = historyTimelineState.recordOn(activeDate)
    // A missing record gives false, as does a record whose favorite flag is false.
    val favoriteEnabled = activeRecord?.favorite == true
    // The collector runs only when the payload date or the open flag changes; for example, opening
    // history with the same date emits one new pair.
    LaunchedEffect(Unit) {
        snapshotFlow { state.payload?.date to isHistoryOpen }
            .distinctUntilChanged()
            .collect(HistoryCollector(historyTimelineState, context))
    }

    // Runs again for each new payload and does nothing while the letter is already shown or no
    // payload exists yet; the overlay appears only if the first-launch check returns false.
    LaunchedEffect(state.payload) {
        if (state.payload != null && !isLetterOverlayShown) {
            // 这时候我们就要真正去决定要不要显示出来了！
            val alreadyShown = withContext(Dispatchers.IO) {
                FirstLaunchCheck(context)(this)
            }
            if (!alreadyShown) {
                isLetterOverlayShown = true
            }
        }
    }
    // The repository is remembered, so this runs once while AppShell stays in composition.
    LaunchedEffect(repository) {
        repository.refreshToday()
        // The signals push starts only after refreshToday returns.
        withContext(Dispatchers.IO) { pushSignalsIfPlus(context) }
    }
    LaunchedEffect(repository) { repository.toasts.collect { toastChannel.show(it) } }
    // A new current toast cancels the old timer and starts a fresh 2000 ms wait; the dismiss uses
    // the token of the toast that started this timer.
    LaunchedEffect(toastChannel.current) {
        val message = toastChannel.current ?: return@LaunchedEffect
        delay(TOAST_DURATION_MS)
        toastChannel.dismiss(message.token)
    }

    // Picks the card to share: today uses the live repository payload, and other dates convert the
    // stored history record. A null payload shows a toast and the share overlay stays closed.
    fun saveCurrentCard() {
        val target = HistoryTimeline.saveTarget(
            isHistoryOpen,
            historyTimelineState.selectedDate,
            todayChina,
            shellState.family,
        )
        val payload = if (target.date == todayChina) state.payload
        else historyTimelineState.recordOn(target.date)?.toCardPayload()
        if (payload == null) {
            toastChannel.show(if (target.date == todayChina) "今天还没有日签，稍后再试" else "这天还没有日签")
            return
        }
        shareExportPayload = payload
        isShareExportPresented = true
    }

    // activeDate is captured when the toggle is called, so the change applies to the date shown at
    // that moment.
    fun toggleFavoriteCurrentDay() {
        scope.launch {
            applyFavoriteToggle(toastChannel, activeDate, todayChina, historyTimelineState, context)
        }
    }
    // A null uri (the picker was dismissed) does nothing; otherwise the suspend helper of the same
    // name writes the export to the chosen document.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown"),
    ) { uri ->
        if (uri != null) scope.launch { exportLauncher(toastChannel, context, todayChina, uri) }
    }

    // A progress toast appears at once, and the upload callback later replaces it with either a
    // success toast or the failure message.
    fun triggerDiagnosticUpload() {
        toastChannel.show("正在发送诊断信息…")
        DiagnosticUpload.uploadAsync(context) { result ->
            when (result) {
                is DiagnosticUpload.Result.Uploaded -> toastChannel.show("已发送诊断信息")
                is DiagnosticUpload.Result.Failure -> toastChannel.show(DiagnosticUpload.failureMessage(result))
            }
        }
    }
    // The export helper gets the launcher above, so the document picker result comes back to that
    // launcher's callback.
    fun startHistoryExport() {
        scope.launch {
            exportHistory(toastChannel, exportLauncher, todayChina, context)
        }
    }

    // These wrappers launch the suspend animations in the composition scope, so callers that
    // cannot suspend (the gesture handler and the curtain toggle) can start them.
    val animateSettle: (Float, MotionPreset) -> Unit = { target, preset ->
        scope.launch { animateSettle(shellState, target, preset) }
    }
    val animateReveal: (Float) -> Unit = { target ->
        scope.launch { animateReveal(shellState, target) }
    }
    // Progress at or above 0.5 animates to 0 (close), anything lower animates to 1; for example,
    // 0.3 opens fully.
    fun toggleHistoryCurtain() {
        animateReveal(if (shellState.revealProgress >= HISTORY_OPEN_THRESHOLD) 0f else 1f)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OraColors.backgroundPrimary),
        contentAlignment = Alignment.TopStart,
    ) {

        // constraints are in pixels; dividing by density gives dp, e.g. 2400 px at density 3 gives
        // 800 dp. A layout is split only when width is strictly greater than height.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // 从 constraints 里面提取到宽度和高度
            // pixel
            val widthPx = constraints.maxWidth.toFloat()
            val heightPx = constraints.maxHeight.toFloat()
            // dp
            val containerHeight = heightPx / density.density
            val isSplitLayout = widthPx > heightPx
            val gestureModifier = Modifier
                .fillMaxSize()
                .pointerInput(gestureArbiter, isSplitLayout, widthPx, containerHeight) {
                    shellDragGestures(
                        gestureArbiter, isSplitLayout, widthPx, heightPx, density.density, shellState,
                        containerHeight, scope, repository, animateSettle,
                        previewSlotBounds, configBounds, configScrollAtTop,
                    )
                }

            Box(modifier = gestureModifier) {
                // Only the content is inset by the system bars, while the gesture layer above
                // still covers the full window.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.systemBars),
                ) {
                    AppShellBoxContent(
                        density.density, isSplitLayout, shellState, gestureArbiter, containerHeight,
                        ::toggleHistoryCurtain, ::saveCurrentCard, favoriteEnabled, ::toggleFavoriteCurrentDay,
                        repository, oracleState, toastChannel, previewSlotBounds, configBounds,
                        configScrollAtTop, plusScreenShowing, historyTimelineState, configPresented,
                    )
                }
            }
        }

        // Overlays come after the content in this Box, so each one draws over the shell.
        if (isConfigPresented) {
            key(anniversaryChangeCount) {
                SettingsScreen(
                    state.config.plusExpiresAt,
                    state.config.isPlusActive,
                    state.config.appearanceScope,
                    shellState.family,
                    { isConfigPresented = false },
                    { isPlusScreenShowing = true },
                    { text -> toastChannel.show(text) },
                    { isAnniversaryListPresented = true },
                    ::startHistoryExport,
                    ::triggerDiagnosticUpload,
                    { isLetterOverlayShown = true },
                    { repository.reload() },
                )
            }
        }

        if (isAnniversaryListPresented) {
            AnniversaryListScreen(
                { isAnniversaryListPresented = false },
                {
                    // Bump the key, reload the repository, then push the signals off the main
                    // thread.
                    anniversaryChangeCount++
                    repository.reload()
                    scope.launch(Dispatchers.IO) { pushSignalsIfPlus(context) }
                },
            )
        }
        if (isLetterOverlayShown) {
            LetterOverlay(
                {
                    isLetterOverlayShown = false
                    // After the letter closes, it is recorded as shown and the signals are pushed on IO.
                    scope.launch(Dispatchers.IO) {
                        markFirstLaunchLetterShown(context)
                        pushSignalsIfPlus(context)
                    }
                },
                { text -> clipboardManager.setText(AnnotatedString(text)); toastChannel.show("已复制") },
            )
        }

        if (isPlusScreenShowing) {
            PlusScreen(
                state.config.plusExpiresAt,
                state.deviceId,
                { isPlusScreenShowing = false },
                {
                    val deviceId = state.deviceId
                    // Copies only a non-null, non-empty device id; otherwise there is no clipboard
                    // write and no toast.
                    if (!deviceId.isNullOrEmpty()) {
                        clipboardManager.setText(AnnotatedString(deviceId))
                        toastChannel.show("已复制")
                    }
                },
                { code -> scope.launch { redeemCode(repository, context, code, toastChannel) } },
                Modifier
                    .fillMaxSize()
                    .background(OraColors.backgroundPrimary)
                    .windowInsetsPadding(WindowInsets.systemBars),
            )
        }

        // Composed only while both a payload exists and the flag is true; closing clears only the
        // flag, so the payload stays until the next save replaces it.
        shareExportPayload
            ?.takeIf { isShareExportPresented }
            ?.let { payload ->
                val appearance = CardAppearanceFactory.create(
                    state.config,
                    shellState.family,
                    state.config.selectedMood,
                )
                ShareExportOverlay(
                    isShareExportPresented,
                    payload,
                    appearance.themeIndex,
                    appearance.fontFile,
                    state.config.selectedMood,
                    runCatching { LocalDate.parse(payload.date) }.getOrNull()
                        ?: todayChina,
                    { isShareExportPresented = false },
                    { result ->
                        if (result == SaveResult.Saved) toastChannel.show("已保存到相册")
                        else if (result is SaveResult.Failed) toastChannel.show("保存失败: ${result.reason}")
                    },
                )
            }
        // Declared last so toasts draw above every overlay.
        ToastHost(
            toastChannel.current,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Spacing.xxl),
        )
    }
}

/**
 * Builds the gesture region table for the shell. Outside split layout the oracle table uses
 * progress and both optional regions. In split layout progress is ignored: the preview and config
 * regions come first, then the right half starts halfway between the gap and the width. For
 * example, width 1000 and gap 40 give a left edge of 520, and the fallback scope is NONE.
 */
internal fun gestureRegions(
    isSplit: Boolean, containerWidth: Float, containerHeight: Float, gap: Float, progress: Float,
    previewSlot: Rect?, config: Rect?,
): GestureRegionTable {
    val previewRegion = previewSlot?.asRegion(GestureScope.PREVIEW_SLOT)
    val configRegion = config?.asRegion(GestureScope.CONFIG)
    if (!isSplit) {
        return GestureRegionTable.oracle(containerWidth, containerHeight, progress, previewRegion, configRegion)
    }
    // 分屏时右半边整块归主页
    val rightHalf = GestureRegion(
        (gap + containerWidth) / 2f, 0f, containerWidth, containerHeight, GestureScope.HOME_PAGE,
    )
    return GestureRegionTable(listOfNotNull(previewRegion, configRegion, rightHalf), GestureScope.NONE)
}

/**
 * Keeps the rectangle's edges in left, top, right, bottom order.
 */
private fun Rect.asRegion(scope: GestureScope) = GestureRegion(left, top, right, bottom, scope)

@Composable
internal fun ShellChrome(
    state: ShellState,
    arbiter: GestureArbiter,
    isSplitLayout: Boolean,
    containerHeight: Float,
    onToggleCurtain: () -> Unit,
    onSave: () -> Unit,
    isFavoriteEnabled: Boolean,
    onToggleFavorite: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // In split layout the chrome hides history, pins progress to 0, never reports history as open
    // and ignores curtain toggles.
    val shouldShowHistory = !isSplitLayout
    val revealProgress = if (isSplitLayout) 0f else state.revealProgress
    val historyIsOpen = !isSplitLayout && state.revealProgress >= HISTORY_OPEN_THRESHOLD

    FloorChrome(
        arbiter,
        revealProgress,
        historyIsOpen,
        containerHeight,
        onOpenSettings,
        { if (!isSplitLayout) onToggleCurtain() },
        onSave,
        isFavoriteEnabled,
        onToggleFavorite,
        shouldShowHistory,
    )
}

/**
 * Only HOME_PAGE and HISTORY return true.
 */
internal fun GestureScope.revealsFloors() =
    this == GestureScope.HOME_PAGE || this == GestureScope.HISTORY

// 切换收藏：IO 线程读写收藏状态（null 表示该天还没有日签），成功后重新载入历史并提示结果。
internal suspend fun applyFavoriteToggle(
    toastChannel: ToastChannel,
    favoriteDate: LocalDate,
    today: LocalDate,
    history: HistoryTimelineState,
    context: Context,
) {
    // A null result means the date has no card yet: a toast is shown and history is not reloaded.
    val newValue = withContext(Dispatchers.IO) { toggleFavoriteForDate(context, favoriteDate) }
    if (newValue == null) {
        toastChannel.show(if (favoriteDate == today) "今天还没有日签，稍后再试" else "这天还没有日签")
        return
    }
    // History is reloaded on IO and adopted before the toast, so the timeline's favorite flag
    // already matches when the message appears.
    history.adopt(withContext(Dispatchers.IO) { loadHistory(context) })
    toastChannel.show(if (newValue) "已收藏" else "已取消收藏")
}

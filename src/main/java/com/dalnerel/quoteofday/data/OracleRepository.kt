/*
 * Keeps one StateFlow snapshot of the widget config, today's payload and the device id, which
 * read() rebuilds from the stores whenever a watched file in the data directory finishes writing
 * or is moved in, and after each write launched here. Writes run on an IO coroutine scope; each
 * one re-reads the snapshot and then refreshes the widgets. refreshToday syncs today's payload
 * with quick retries. If plus is active but no plus-tier payload has arrived, it marks the state
 * pending and polls every 30 seconds until the pack appears or ten polls pass. The single instance
 * comes from get(), which starts the file watcher once.
 */
package com.dalnerel.quoteofday.data

import android.content.Context
import android.os.FileObserver
import com.dalnerel.quoteofday.card.AppearanceScope
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.ThemeCatalog
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.network.DayPayloadSync
import com.dalnerel.quoteofday.widget.WidgetDataStore
import com.dalnerel.quoteofday.widget.WidgetUpdater
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全 App 单一结果页数据源：
 * - 配置 / 每日卡来自本地快照文件，FileObserver 监听文件变化后推流到 UI；
 * - 设置页写操作落盘后，再 emit 同一份新状态。
 */
class OracleRepository private constructor(context: Context) {

    /**
     * dayPending is computed at read time as the pending flag AND waitingForPlusPack, so it turns
     * false as soon as a plus payload lands, even before the flag is reset.
     */
    data class OracleState(
        val config: WidgetDataStore.Config,
        val payload: WidgetDataStore.DayPayload?,
        val deviceId: String?,
        /** 刷新后仍未拿到 plus 包，正在轮询等待 */
        val dayPending: Boolean = false
    )

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * read() runs here during construction, while pending still holds its default false, so the
     * first snapshot never shows dayPending.
     */
    private val stateFlow = MutableStateFlow(read())
    val state: StateFlow<OracleState> = stateFlow.asStateFlow()

    /**
     * There is no replay, so toasts emitted while nothing collects are lost; with a slow collector
     * up to four wait, and tryEmit drops any more.
     */
    private val toastFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = toastFlow.asSharedFlow()

    @Volatile
    private var pending = false

    @Volatile
    private var pollJob: Job? = null

    /**
     * Kept in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private var observer: FileObserver? = null

    private fun read(): OracleState {
        val rawConfig = WidgetDataStore.loadConfig(appContext)
        val config = DebugThemeUnlock.apply(appContext, rawConfig)
        return OracleState(
            config = config,
            payload = WidgetDataStore.loadTodayPayload(appContext),
            deviceId = WidgetDataStore.deviceId(appContext),
            dayPending = pending && waitingForPlusPack()
        )
    }

    /**
     * Returns false when plus is inactive; otherwise true when today's payload is missing or its
     * tier is not "plus", e.g. plus active with a "free" payload gives true.
     */
    private fun waitingForPlusPack(): Boolean {
        val config = WidgetDataStore.loadConfig(appContext)
        if (!config.isPlusActive) return false
        val payload = WidgetDataStore.loadTodayPayload(appContext) ?: return true
        return payload.tier != "plus"
    }

    private fun startObserving() {
        val dir = OracleFiles.dir(appContext)
        // CLOSE_WRITE catches in-place writes and MOVED_TO catches files renamed into the
        // directory; path is the file name relative to dir.
        val mask = FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO
        observer = object : FileObserver(dir.absolutePath, mask) {
            override fun onEvent(event: Int, path: String?) {
                if (path == null) return
                if (path.endsWith("user_config.json") || path.endsWith("day_payload.json")) {
                    // This runs on the FileObserver's own thread, not on scope.
                    reload()
                }
            }
        }.also { it.startWatching() }
    }

    fun reload() {
        stateFlow.value = read()
    }

    fun ensureDeviceId() {
        scope.launch {
            ConfigStore.ensureDeviceId(appContext)
            stateFlow.value = read()
        }
    }

    fun ensureSettingsFlags() {
        scope.launch {
            ConfigStore.ensureSettingsFlags(appContext)
            val normalized = ConfigStore.normalizeThemes(appContext)
            if (normalized.isNotEmpty()) {
                stateFlow.value = read()
            }
            stateFlow.value = read()
        }
    }

    fun refreshToday() {
        scope.launch {
            var updated = DayPayloadSync.syncToday(appContext)
            // Trace: the first sync fails with a retryable status, so the loop waits the first
            // delay and syncs again. It stops once a sync succeeds, the status is not retryable,
            // or the list runs out, so there are at most one plus the list's size attempts.
            for (delayMs in DayRefreshRetry.quickRetryDelaysMillis) {
                if (updated) break
                if (!DayRefreshRetry.shouldRetry(DayPayloadSync.lastStatus)) break
                delay(delayMs)
                updated = DayPayloadSync.syncToday(appContext)
            }
            if (updated) {
                WidgetUpdater.refreshAll(appContext)
            }
            // pending is set before reload so the new snapshot carries dayPending.
            pending = !updated && waitingForPlusPack()
            reload()
            if (pending) startPendingPolling()
        }
    }

    /** 每 30s 一次，共 10 次（约 5 分钟） */
    private fun startPendingPolling() {
        // Cancels any earlier poll so only one polling job runs at a time.
        pollJob?.cancel()
        pollJob = scope.launch {
            repeat(10) {
                delay(30_000)
                // Exits early if pending was cleared or the pack arrived through another sync.
                if (!pending || !waitingForPlusPack()) return@launch
                val updated = DayPayloadSync.pollReadOnly(appContext)
                if (updated) {
                    WidgetUpdater.refreshAll(appContext)
                    pending = false
                    reload()
                    return@launch
                }
                reload()
            }
            // After ten polls (about five minutes) it gives up and clears the pending state.
            pending = false
            reload()
        }
    }

    fun stopPendingPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /* ---- 用户写入：每条都 emit 统一新快照 ---- */

    fun setMood(mood: String?) = updateConfig {
        // Uses the date of today's stored payload, parsed as an ISO date, and otherwise the
        // current date in Asia/Shanghai.
        val date = WidgetDataStore.loadTodayPayload(appContext)?.date
            ?.let { LocalDate.parse(it) } ?: LocalDate.now(CHINA_ZONE)
        HistoryStore.setMood(appContext, date, mood)
    }

    fun setFont(fontId: String?, family: HomeFamily) =
        updateConfig { ConfigStore.setFont(appContext, family, fontId) }

    fun setAlignment(alignment: String, family: HomeFamily) =
        updateConfig { ConfigStore.setAlignment(appContext, family, alignment) }

    fun setItalic(value: Boolean, family: HomeFamily) =
        updateConfig { ConfigStore.setItalic(appContext, family, value) }

    fun setBold(value: Boolean, family: HomeFamily) =
        updateConfig { ConfigStore.setBold(appContext, family, value) }

    fun setPoeticBreak(value: Boolean, family: HomeFamily) =
        updateConfig { ConfigStore.setPoeticBreak(appContext, family, value) }

    fun setGlow(value: Boolean, family: HomeFamily) =
        updateConfig { ConfigStore.setGlow(appContext, family, value) }

    fun setQuoteInk(inkId: String?, family: HomeFamily) =
        updateConfig { ConfigStore.setInk(appContext, family, inkId) }

    fun setTheme(themeIndex: Int, family: HomeFamily) =
        updateConfig { ConfigStore.setTheme(appContext, family, themeIndex) }

    fun setAppearanceScope(scope: AppearanceScope, family: HomeFamily) =
        updateConfig { ConfigStore.setAppearanceScope(appContext, scope, family) }

    /** 返回应用后的主题 index；无法切换时为 null */
    fun stepTheme(family: HomeFamily, step: Int): Int? {
        // Reads the index from the in-memory snapshot; setTheme writes asynchronously, so the
        // returned index may not be on disk yet.
        val current = CardAppearanceFactory.themeIndex(stateFlow.value.config, family)
        val skin = ThemeCatalog.step(current, step, family) ?: return null
        setTheme(skin, family)
        return skin
    }

    /**
     * Order matters: the write finishes first, then the snapshot is re-read, then the widgets are
     * refreshed.
     */
    private fun updateConfig(block: suspend () -> Unit) {
        scope.launch {
            block()
            stateFlow.value = read()
            WidgetUpdater.refreshAll(appContext)
        }
    }

    fun showToast(message: String) {
        // tryEmit never suspends, so this can be called from any thread.
        toastFlow.tryEmit(message)
    }

    companion object {
        private val CHINA_ZONE = ZoneId.of("Asia/Shanghai")

        @Volatile private var instance: OracleRepository? = null

        /**
         * Double-checked locking: startObserving runs before instance is published, so only the
         * first creation starts the watcher.
         */
        fun get(context: Context): OracleRepository =
            instance ?: synchronized(this) {
                instance ?: OracleRepository(context).also {
                    it.startObserving()
                    instance = it
                }
            }
    }
}

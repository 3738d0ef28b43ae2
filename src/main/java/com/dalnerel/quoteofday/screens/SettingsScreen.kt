/*
 * Renders the settings page as a scrolling column of titled sections, whose rows all share one row
 * frame, and sends every preference change to a coroutine that writes it through persistSettings
 * and onConfigChanged. Stored preferences are read once into remembered state when the screen
 * enters composition. Each handler changes that state first, so the UI reacts at once, and
 * launches the write afterwards. The reminder and location switches first resolve a
 * PermissionGate: GRANTED enables directly, BLOCKED opens a system settings page, and ASKABLE
 * starts a runtime request whose result goes back into the same enable path or into a denial hint.
 * Update status is loaded off the main thread once per entry.
 */
package com.dalnerel.quoteofday.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalnerel.quoteofday.card.AppearanceScope
import com.dalnerel.quoteofday.components.ChromeCircleButton
import com.dalnerel.quoteofday.components.OracleSwitch
import com.dalnerel.quoteofday.components.OracleTimePicker
import com.dalnerel.quoteofday.data.AnniversarySchedule
import com.dalnerel.quoteofday.data.AnniversaryStore
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.PlusGate
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.SettingsMetrics
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.network.AppUpdate
import com.dalnerel.quoteofday.reminder.DailyReminder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拒绝后：系统仍会解释该权限时可再次请求，否则视为已被阻止。 */
fun permissionGateAfterDenial(systemExplains: Boolean): PermissionGate =
    if (systemExplains) PermissionGate.ASKABLE else PermissionGate.BLOCKED

/** 设置页。 */
@Composable
fun SettingsScreen(
    plusExpiresAt: Long?,
    isPlusActive: Boolean,
    /** 外观作用域，决定“按尺寸”开关的初值。 */
    appearanceScope: String,
    /** 当前首页卡片风格，传给外观设置行。 */
    currentFamily: HomeFamily,
    onDismiss: () -> Unit,
    onOpenPlus: () -> Unit,
    onLockedHint: (String) -> Unit,
    onOpenAnniversaries: () -> Unit,
    onExportRecords: () -> Unit,
    onUploadDiagnostics: () -> Unit,
    onOpenLetter: () -> Unit,
    /** 配置写入时交给持久化流程的回调。 */
    onConfigChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured by every handler and launcher below. findActivity later unwraps this context to
    // reach the Activity that rationale checks need.
    val ctx = LocalContext.current
    // This scope belongs to the composition, so writes launched through persist are cancelled if
    // the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // 单次读取后各偏好由 remember 本地持有。
    val settingsFlags = remember { ConfigStore.settingsFlags(ctx) }
    // Keyed on appearanceScope, so a new scope string from the caller rebuilds the toggle state.
    // Otherwise the local value survives recomposition after the user flips it.
    val perSize = remember(appearanceScope) {
        mutableStateOf(AppearanceScope.from(appearanceScope) == AppearanceScope.PER_SIZE)
    }
    // Cached gate consulted by the toggle to choose between opening settings and requesting again.
    // On API 33+ it becomes BLOCKED only after a denial. Below 33 the first read can already be
    // BLOCKED.
    val notificationGate = remember { mutableStateOf(notificationPermissionGate(ctx)) }
    // Zero-padded for display and for the later parse. For example, hour 8 and minute 5 become
    // "08:05", which DailyReminder.parseTime reads back when the dialog opens.
    val reminderTime = remember {
        val t = ConfigStore.reminderTime(ctx)
        mutableStateOf("%02d:%02d".format(t.hour, t.minute))
    }
    val showReminderTimePicker = remember { mutableStateOf(false) }
    val festivalsEnabled = remember { mutableStateOf(settingsFlags.festivalsEnabled) }
    val locationGate = remember { mutableStateOf(locationPermissionGate(ctx)) }
    // The saved flag alone is not trusted. If permission was revoked outside the app, the switch
    // starts off even though the stored flag is on. notificationGate must be declared above this
    // line for that check.
    val dailyReminderOn = remember {
        mutableStateOf(settingsFlags.dailyReminderEnabled && notificationGate.value == PermissionGate.GRANTED)
    }
    // Same rule as the reminder switch: on only when the stored flag is set and coarse location is
    // currently granted.
    val locationOn = remember {
        mutableStateOf(settingsFlags.locationEnabled && locationGate.value == PermissionGate.GRANTED)
    }
    // Computed once while the screen stays composed. It shows the countdown for the first entry
    // returned by AnniversaryStore.ordered, or "未设置" when that list is empty.
    val anniversarySummary = remember {
        val raw = AnniversaryStore.file(ctx)
        AnniversaryStore.ordered(raw).firstOrNull()?.let {
            AnniversarySchedule.countdownText(AnniversarySchedule.daysUntilNextOccurrence(it.date))
        } ?: "未设置"
    }
    // Starts as Unknown so the update row has a label before the background load completes.
    val updateStatus = remember { mutableStateOf<AppUpdate.Status>(AppUpdate.Status.Unknown) }
    val updateInfo = remember { mutableStateOf<AppUpdate.Info?>(null) }
    // 在 IO 线程读取更新信息，回到主线程后再更新状态。
    LaunchedEffect(Unit) {
        // loadUpdateInfo runs on the IO dispatcher. The assignments after withContext resume on
        // the effect's own dispatcher. LaunchedEffect(Unit) runs once per entry into composition.
        val info = withContext(Dispatchers.IO) { loadUpdateInfo() }
        updateInfo.value = info
        // The row label and click target come only from this status, which AppUpdate.decide
        // derives from the loaded info.
        updateStatus.value = AppUpdate.decide(6, info)
    }

    // 写入在协程中执行。
    val persist: (suspend () -> Unit) -> Unit = { block ->
        scope.launch { persistSettings(ctx, onConfigChanged, block) }
    }
    // The switch turns on before the write is launched, so the UI does not wait on storage. Both
    // the permission callback and the direct toggle enable through this same path.
    val enableReminder = {
        dailyReminderOn.value = true
        persist { enableDailyReminder(ctx) }
    }
    // Also clears the picker flag, so the time dialog cannot stay open for a reminder that is now
    // off.
    val disableReminder = {
        dailyReminderOn.value = false
        showReminderTimePicker.value = false
        persist { disableDailyReminder(ctx) }
    }
    // Location counterpart of enableReminder: state first, then enableLocationFlag inside
    // persistSettings.
    val enableLocation = {
        locationOn.value = true
        persist { enableLocationFlag(ctx) }
    }
    // Turning location off never needs a permission check. It only clears the state and writes the
    // flag.
    val disableLocation = {
        locationOn.value = false
        persist { disableLocationFlag(ctx) }
    }
    // One launcher per permission, kept across recompositions. Its callback runs after the system
    // dialog closes.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Records GRANTED so later toggles skip the request, then reuses enableReminder so the
            // write matches a direct toggle.
            notificationGate.value = PermissionGate.GRANTED
            enableReminder()
        } else {
            // After a denial, the rationale answer decides the next step. True keeps the gate
            // ASKABLE, so the next toggle asks again. False, which includes having no reachable
            // Activity, marks it BLOCKED, so the next toggle opens notification settings.
            notificationGate.value = permissionGateAfterDenial(
                explainsPermission(ctx, Manifest.permission.POST_NOTIFICATIONS),
            )
            // Forces the switch off even if it was showing on, then passes the fixed hint text to
            // onLockedHint.
            dailyReminderOn.value = false
            onLockedHint(NOTIFICATION_DENIED_HINT)
        }
    }
    // Mirrors the notification launcher. The difference is that a BLOCKED location gate leads to
    // the app details page rather than notification settings.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The grant is cached first, then the flag is written through enableLocation.
            locationGate.value = PermissionGate.GRANTED
            enableLocation()
        } else {
            // Same rationale rule: ASKABLE when the system still explains the permission, BLOCKED
            // otherwise.
            locationGate.value = permissionGateAfterDenial(
                explainsPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            locationOn.value = false
            onLockedHint(LOCATION_DENIED_HINT)
        }
    }
    // Branch order matters. Turning off never touches permissions. The live check comes before the
    // cached gate, so a permission granted outside the app enables directly. The cached BLOCKED
    // value is consulted only when the live check fails.
    val onNotificationToggle: (Boolean) -> Unit = { wantOn ->
        when {
            !wantOn -> disableReminder()
            notificationPermissionGate(ctx) == PermissionGate.GRANTED -> enableReminder()
            notificationGate.value == PermissionGate.BLOCKED -> openNotificationSettings(ctx)
            else -> notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // locationPermissionGate returns only GRANTED or ASKABLE, so the BLOCKED branch here is
    // reached only after the launcher callback has recorded a denial without rationale.
    val onLocationToggle: (Boolean) -> Unit = { wantOn ->
        when {
            !wantOn -> disableLocation()
            locationPermissionGate(ctx) == PermissionGate.GRANTED -> enableLocation()
            locationGate.value == PermissionGate.BLOCKED -> openAppDetailsSettings(ctx)
            else -> locationLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
    // The back gesture closes settings through the same callback as the close button.
    BackHandler { onDismiss() }
    // Modifier order matters. The background is drawn before the inset padding, so it fills behind
    // the system bars. The scroll is applied before the inner padding, so that padding scrolls
    // with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OraColors.backgroundPrimary)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.md, vertical = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(SettingsMetrics.groupSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Giving the title weight(1f) pushes the close button to the trailing edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "设置",
                color = OraColors.textPrimary,
                style = OraTypography.navTitle,
                modifier = Modifier.weight(1f),
            )
            ChromeCircleButton("关闭设置", onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = OraColors.textPrimary)
            }
        }
        // Label and value both depend on membership. plusValue shows the expiry date only when
        // Plus is active and an expiry is known.
        SettingsSection("Plus") {
            SettingsChevronRow(
                label = if (isPlusActive) "Plus 会员" else "开通 Plus",
                value = plusValue(plusExpiresAt, isPlusActive),
                onClick = onOpenPlus,
            )
        }
        SettingsSection("外观") {
            // Receives the shared state and persist, so the toggle can flip and write without
            // going through this screen's handlers.
            PerSizeAppearanceToggle(perSize, persist, ctx, currentFamily)
        }
        SettingsSection("提醒") {
            SettingsToggleRow("每日提醒", dailyReminderOn.value, onNotificationToggle)
            // The time row exists only while the reminder switch state is on. It expands and fades
            // in on enable and collapses on disable.
            AnimatedVisibility(dailyReminderOn.value, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                // The AnimatedVisibility scope is passed along with the time string and the picker
                // flag that opens the dialog below.
                ReminderRowContent(this, reminderTime, showReminderTimePicker)
            }
        }
        SettingsSection("内容") {
            SettingsToggleRow(
                label = "节日与节气",
                checked = festivalsEnabled.value,
                onCheckedChange = { wantOn ->
                    if (PlusGate.settingsSwitchLocked(isPlusActive)) {
                        // When the switch is locked, a tap opens the Plus flow and leaves
                        // festivalsEnabled unchanged.
                        onOpenPlus()
                    } else {
                        // wantOn is the negation of the current checked value, because
                        // SettingsToggleRow reports !checked on every tap.
                        festivalsEnabled.value = wantOn
                        persist { saveFestivals(ctx, wantOn) }
                    }
                },
                locked = PlusGate.settingsSwitchLocked(isPlusActive),
            )
            SettingsDivider()
            SettingsToggleRow("定位", locationOn.value, onLocationToggle)
        }
        SettingsSection("纪念日") {
            SettingsChevronRow(
                label = "纪念日",
                value = anniversarySummary,
                onClick = {
                    if (PlusGate.anniversariesLocked(isPlusActive)) {
                        // The same gate pattern as the festivals switch: locked users are sent to
                        // Plus instead of the anniversaries page.
                        onOpenPlus()
                    } else {
                        onOpenAnniversaries()
                    }
                },
            )
        }
        SettingsSection("关于") {
            SettingsChevronRow("关于软件", value = null, onClick = onOpenLetter)
            SettingsDivider()
            SettingsRow("导出记录", "备份历史日历数据", onClick = onExportRecords)
            SettingsDivider()
            // Opens the support page with an ACTION_VIEW intent from the composition's context.
            SettingsChevronRow("帮助与反馈", value = null, onClick = {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://quote.example/support/")))
            })
            SettingsDivider()
            SettingsTextRow("发送诊断信息", onClick = onUploadDiagnostics)
            SettingsDivider()
            // SettingsUpdateRow makes the row clickable only when AppUpdate.clickableUrl yields a
            // URL for the current status.
            SettingsUpdateRow(updateStatus.value) { url ->
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        SettingsSection("隐私") {
        }
        // Both flags are required, so the dialog also disappears whenever the reminder is switched
        // off.
        if (showReminderTimePicker.value && dailyReminderOn.value) {
            // Falls back to 08:00 when the stored string cannot be parsed.
            val p = DailyReminder.parseTime(reminderTime.value) ?: (8 to 0)
            ReminderTimeDialog(p.first, p.second, onDismiss = { showReminderTimePicker.value = false }) { h, m ->
                reminderTime.value = "%02d:%02d".format(h, m)
                showReminderTimePicker.value = false
                persist { saveReminderTime(ctx, h, m) }
            }
        }
    }
}

/**
 * Below API 33 (TIRAMISU) there is no runtime request, so app-level notifications being disabled
 * counts as BLOCKED, since only system settings can change it. From 33 on, not granted means
 * ASKABLE.
 */
private fun notificationPermissionGate(ctx: Context): PermissionGate = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) PermissionGate.GRANTED else PermissionGate.BLOCKED
} else if (isPermissionGranted(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
    PermissionGate.GRANTED
} else {
    PermissionGate.ASKABLE
}

/**
 * Never returns BLOCKED. That state comes only from permissionGateAfterDenial.
 */
private fun locationPermissionGate(ctx: Context): PermissionGate =
    if (isPermissionGranted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) PermissionGate.GRANTED else PermissionGate.ASKABLE

/**
 * Compares against PackageManager.PERMISSION_GRANTED, so any other result counts as not granted.
 */
private fun isPermissionGranted(ctx: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

/**
 * Walks the baseContext chain of ContextWrapper instances until it reaches an Activity. It returns
 * null as soon as a context is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        current = (current as? ContextWrapper)?.baseContext ?: return null
    }
    return current
}

/**
 * Without an Activity this answers false, which permissionGateAfterDenial turns into BLOCKED.
 */
private fun explainsPermission(ctx: Context, permission: String): Boolean {
    val activity = ctx.findActivity() ?: return false
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows the start even when ctx is not an Activity context.
 */
private fun openNotificationSettings(ctx: Context) {
    ctx.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * The package: URI points the system app-details page at this app, where its location permission
 * can be changed.
 */
private fun openAppDetailsSettings(ctx: Context) {
    ctx.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * The epoch milliseconds are converted to a local date in the device's default zone, so the shown
 * day follows the time zone. Being active with a null expiry falls back to the feature summary.
 */
private fun plusValue(plusExpiresAt: Long?, isPlusActive: Boolean): String = if (isPlusActive && plusExpiresAt != null) {
    "至 ${Instant.ofEpochMilli(plusExpiresAt).atZone(ZoneId.systemDefault()).toLocalDate().format(EXPIRES_FORMAT)}"
} else {
    "心情 · 字体 · 纪念日"
}

/**
 * Draws the title as a small label above a rounded, clipped card that holds the rows in content.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm), horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = OraColors.textTertiary,
            style = OraTypography.sectionLabel,
            modifier = Modifier.padding(start = Spacing.xs),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.lg))
                .background(OraColors.backgroundSecondary),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * A hairline rule, indented from the start so it lines up with the row text rather than the card
 * edge.
 */
@Composable
internal fun SettingsDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Spacing.md)
            .height(0.5.dp)
            .background(OraColors.borderTertiary),
    )
}

/**
 * The dialog keeps its own copy of the time, clamped once, so hour 25 becomes 23 and minute -1
 * becomes 0. Because remember has no keys, new arguments are ignored while the dialog stays
 * composed.
 */
@Composable
private fun ReminderTimeDialog(hour: Int, minute: Int, onDismiss: () -> Unit, onSave: (Int, Int) -> Unit) {
    val h = remember { mutableIntStateOf(hour.coerceIn(0, 23)) }
    val m = remember { mutableIntStateOf(minute.coerceIn(0, 59)) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.lg))
                .background(OraColors.backgroundSecondary)
                .padding(top = Spacing.sm, bottom = Spacing.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Picker changes update only the local state. Nothing reaches the caller until Save is
            // tapped.
            OracleTimePicker(h.intValue, m.intValue, { newHour, newMinute ->
                h.intValue = newHour
                m.intValue = newMinute
            })
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SettingsMetrics.rowHitHeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Cancel discards the local edits through the same onDismiss used for an outside
                // tap.
                Text(
                    text = "取消",
                    color = OraColors.textPrimary,
                    style = SettingsMetrics.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radius.md))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = Spacing.md, vertical = 12.dp),
                )
                Spacer(Modifier.weight(1f))
                // Save hands the current local hour and minute to the caller, which formats,
                // closes and persists them.
                Text(
                    text = "保存",
                    color = OraColors.textPrimary,
                    style = SettingsMetrics.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radius.md))
                        .clickable { onSave(h.intValue, m.intValue) }
                        .padding(horizontal = Spacing.md, vertical = 12.dp),
                )
            }
        }
    }
}

/**
 * A plain action row with no value and no trailing icon.
 */
@Composable
private fun SettingsTextRow(title: String, onClick: () -> Unit) = SettingsRow(title, value = null, onClick = onClick)

/**
 * Adds a chevron as the trailing slot. The value text is optional and goes before it.
 */
@Composable
private fun SettingsChevronRow(label: String, value: String?, onClick: () -> Unit) =
    SettingsRow(label, value = value, onClick = onClick, trailing = {
        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = OraColors.textTertiary)
    })

/**
 * When clickableUrl returns null, onClick becomes null and the row frame attaches no click
 * handler.
 */
@Composable
private fun SettingsUpdateRow(status: AppUpdate.Status, onUrl: (String) -> Unit) {
    val clickable = AppUpdate.clickableUrl(status)
    SettingsRow(
        label = "检查更新",
        value = AppUpdate.statusLabel(status),
        onClick = clickable?.let { url -> { onUrl(url) } },
    )
}

@Composable
private fun SettingsValueRow(title: String, value: String) = SettingsRow(title, value = value, onClick = null)

/**
 * The whole row is the click target and reports !checked. The switch gets no handler and only
 * displays state. A locked row still reports taps, and the caller decides what happens.
 */
@Composable
internal fun SettingsToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, locked: Boolean = false) {
    SettingsRowFrame(onClick = { onCheckedChange(!checked) }) {
        Text(label, color = OraColors.textPrimary, style = SettingsMetrics.label)
        Spacer(Modifier.weight(1f))
        OracleSwitch(checked = checked, onCheckedChange = null, enabled = !locked)
    }
}

/**
 * The weighted spacer pushes the value and trailing slot to the end. A long value is kept to one
 * ellipsized line.
 */
@Composable
internal fun SettingsRow(label: String, value: String?, onClick: (() -> Unit)?, trailing: @Composable () -> Unit = {}) {
    SettingsRowFrame(onClick = onClick) {
        Text(label, color = OraColors.textPrimary, style = SettingsMetrics.label)
        Spacer(Modifier.weight(1f).width(Spacing.sm))
        if (value != null) {
            Text(
                text = value,
                color = OraColors.textTertiary,
                style = SettingsMetrics.value,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}

/**
 * The outer box sets the touch height and is clickable only when onClick is non-null. The inner
 * row uses the smaller visual height and the horizontal padding.
 */
@Composable
private fun SettingsRowFrame(
    onClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SettingsMetrics.rowHitHeight)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 1.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(SettingsMetrics.rowHeight)
                .padding(horizontal = SettingsMetrics.rowHorizontal),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) { content() }
    }
}

/**
 * Passed to onLockedHint when the matching permission request is denied.
 */
const val NOTIFICATION_DENIED_HINT = "通知权限未开启。可在系统设置中打开。"
const val LOCATION_DENIED_HINT = "定位权限未开启。可在系统设置中打开。"

/**
 * Month and day are not zero-padded, so single-digit values print as one digit.
 */
private val EXPIRES_FORMAT = DateTimeFormatter.ofPattern("yyyy年M月d日")

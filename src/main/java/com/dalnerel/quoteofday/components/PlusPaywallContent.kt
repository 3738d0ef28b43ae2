/*
 * Turns a Plus expiry time in epoch milliseconds and the current time into a display model for the
 * subscription paywall. stage() classifies the subscription, and page() combines that stage with a
 * status line, tier cards and a resolved selection into one Page. Every calendar date is taken in
 * the Asia/Shanghai zone, both for the shown text and for the trial-window check. The object holds
 * only fixed tables, so callers can call any function in any order.
 */
package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.network.PlusRedeem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Plus 订阅墙：纯内容（状态机 / 档位 / 文案）。

object PlusPaywallContent {

    /** 订阅页三态：无订阅 / 到期未订阅 / 有效订阅。 */
    enum class Stage { FREE, EXPIRED, ACTIVE }

    /**
     * These IDs key the tiers list, so a selection is valid only when it equals one of them
     * exactly.
     */
    const val YEAR_PRODUCT_ID = "dailyoracle.plus.year"
    const val QUARTER_PRODUCT_ID = "dailyoracle.plus.quarter"
    const val MONTH_PRODUCT_ID = "dailyoracle.plus.month"

    /** 免费试用窗口**最后一个自然日**（UTC+8）。窗口内首月免费。 */
    private val TRIAL_LAST_DAY: LocalDate = LocalDate.of(2026, 12, 31)
    /**
     * This one zone drives both dateText and trialActive, so the trial boundary and the shown
     * dates follow the same calendar day.
     */
    private val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    /**
     * The M and d fields do not zero-pad, so single-digit months and days show one digit.
     */
    private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)

    data class Benefit(val id: String, val title: String, val detail: String, val glyph: PlusBenefitGlyphKind)

    /** 订阅档位卡片；[badge] 为标签（如「首月免费」）。 */
    data class TierCard(
        val productId: String,
        val name: String,
        val price: String,
        val badge: String,
        val badgeHighlight: Boolean,
        val badgeVisible: Boolean,
    )

    enum class StatusDot { ACTIVE, EXPIRED }

    data class StatusLine(val text: String, val dot: StatusDot)

    data class Page(
        val stage: Stage,
        val selectedProductId: String,
        val statusLine: StatusLine?,
        val tierCards: List<TierCard>,
        val codeButtonTitle: String,
    )

    val benefits: List<Benefit> = listOf(
        Benefit("mood", "八种心情选句", "每日心绪共鸣，专属宜忌词句", PlusBenefitGlyphKind.MOOD),
        Benefit("fonts", "七款文人字体", "春棠、文楷等名家随包字体", PlusBenefitGlyphKind.FONTS),
        Benefit("layout", "诗意排版定制", "对齐、斜体、加粗与呼吸感断行", PlusBenefitGlyphKind.LAYOUT),
        Benefit("solar", "岁时节日与纪念日", "二十四节气与专属纪念日联动", PlusBenefitGlyphKind.SOLAR),
        Benefit("themes", "27套意境主题卡面", "手工调校底图与独立墨色", PlusBenefitGlyphKind.THEMES),
        Benefit("widgets", "桌面小组件完整呈现", "小、中、大全规格桌面组件", PlusBenefitGlyphKind.WIDGETS),
    )

    // ====== 计算 ======

    /** expiresAt：Plus 到期毫秒（null 为无订阅）；nowMillis：当前毫秒 */
    fun stage(expiresAt: Long?, nowMillis: Long): Stage = when {
        /**
         * A null expiry always means FREE, even if a redeem happened earlier and was cleared.
         */
        expiresAt == null -> Stage.FREE
        /**
         * The comparison is strict, so expiresAt equal to nowMillis gives EXPIRED (for example,
         * 1000 against 1000).
         */
        expiresAt > nowMillis -> Stage.ACTIVE
        else -> Stage.EXPIRED
    }

    fun dateText(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(CHINA_ZONE).format(DATE_FORMAT)

    /** 激活码非空白即可提交。 */
    fun canRedeem(code: String): Boolean = code.isNotBlank()

    /** 当天（UTC+8）不晚于试用窗口最后一天即为试用有效。 */
    fun trialActive(nowMillis: Long): Boolean {
        // Converting to a local date first makes the whole last trial day count, up to Shanghai
        // midnight.
        val today = Instant.ofEpochMilli(nowMillis).atZone(CHINA_ZONE).toLocalDate()
        return !today.isAfter(TRIAL_LAST_DAY)
    }

    fun page(expiresAt: Long?, nowMillis: Long, selectedProductId: String?): Page {
        val stage = stage(expiresAt, nowMillis)
        return Page(
            stage = stage,
            selectedProductId = selectedProductId(selectedProductId),
            statusLine = expiresAt?.let { statusLine(it, stage) },
            tierCards = tierCards(nowMillis),
            codeButtonTitle = "兑换",
        )
    }

    /**
     * The else branch only ever receives EXPIRED, since callers pass a stage derived from a
     * non-null expiry.
     */
    private fun statusLine(expiresAt: Long, stage: Stage): StatusLine = when (stage) {
        Stage.ACTIVE -> StatusLine("Plus 权益生效中 · 至 ${dateText(expiresAt)}", StatusDot.ACTIVE)
        else -> StatusLine("Plus 权益已于 ${dateText(expiresAt)} 到期", StatusDot.EXPIRED)
    }

    private data class Tier(val productId: String, val name: String, val price: String)

    /**
     * List order sets the card order and the search order for selectedProductId.
     */
    private val tiers: List<Tier> = listOf(
        Tier(MONTH_PRODUCT_ID, "月卡", "¥4.8"),
        Tier(QUARTER_PRODUCT_ID, "季卡", "¥12.8"),
        Tier(YEAR_PRODUCT_ID, "年卡", "¥42"),
    )

    /**
     * The trial check is done once per call, so all cards in a page agree.
     */
    private fun tierCards(nowMillis: Long): List<TierCard> {
        val trialActive = trialActive(nowMillis)
        // 仅月卡在试用窗口内显示「首月免费」标签。
        return tiers.map { tier ->
            TierCard(
                productId = tier.productId,
                name = tier.name,
                price = tier.price,
                badge = "首月免费",
                badgeHighlight = false,
                badgeVisible = trialActive && tier.productId == MONTH_PRODUCT_ID,
            )
        }
    }

    /** 无当前选中、或选中不在档位中 → 季卡。 */
    fun selectedProductId(current: String?): String =
        tiers.firstOrNull { it.productId == current }?.productId ?: QUARTER_PRODUCT_ID

    // 兑换结果提示：每个分支给可读原因。
    fun redeemMessage(result: PlusRedeem.Result): String = when (result) {
        is PlusRedeem.Result.Activated -> "已激活 · 至 ${dateText(result.expiresAtMillis)}"
        // The when is an expression, so it must cover every Result case; a new result type needs
        // its own message here.
        PlusRedeem.Result.InvalidCode -> "激活码无效或已被使用"
        PlusRedeem.Result.DeviceDeleted -> "这台设备已删除，无法激活。"
        is PlusRedeem.Result.Failure -> "激活失败，请稍后重试。"
    }
}

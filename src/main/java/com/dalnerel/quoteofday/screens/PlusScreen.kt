/*
 * Builds a scrollable paywall screen with Compose. PlusScreen keeps two pieces of local state: the
 * chosen tier id and the typed activation code. On every composition it asks PlusPaywallContent
 * for a page built from the seed, the current time and the chosen tier. It then hands the parts of
 * that page to private section composables. Those sections hold no state of their own and report
 * taps upward through lambdas: dismiss, copy and redeem go out through the caller's callbacks,
 * while the legal links start a view intent themselves. Gold colours, a serif family and
 * design-system tokens keep the sections' styling consistent.
 */
package com.dalnerel.quoteofday.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.components.ChromeCircleButton
import com.dalnerel.quoteofday.components.OracleCard
import com.dalnerel.quoteofday.components.PlusBenefitGlyph
import com.dalnerel.quoteofday.components.PlusPaywallContent
import com.dalnerel.quoteofday.components.PlusSparkle
import com.dalnerel.quoteofday.components.oracleBorderColor
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.Spacing

/**
 * Targets for the two legal links in LegalRow; each is parsed into a Uri and opened through an
 * ACTION_VIEW intent.
 */
private const val PRIVACY_URL = "https://quote.example/privacy/"
private const val TERMS_URL = "https://quote.example/terms/"

/**
 * Single gold accent used by the header pill, benefit glyphs, selected tier cards, badges, the
 * code field's cursor and the active redeem button's border.
 */
private val PlusGold = Color(0.72f, 0.58f, 0.38f)
/**
 * Dark fill used only by OracleActivateButton while it is active.
 */
private val PlusCtaFill = Color(0.14f, 0.13f, 0.12f)
private val PlusSerif = FontFamily.Serif
/**
 * Fixed height of TopBar's row; the close button is centred vertically inside it.
 */
private val TopBarHeight = 44.dp

/**
 * Plus paywall: benefits, tier cards, device id with copy, and activation-code redeem.
 * Dismiss, copy and redeem are hoisted to the caller.
 */
@Composable
fun PlusScreen(
    seed: Long?,
    deviceId: String?,
    onDismiss: () -> Unit,
    onCopyDeviceId: () -> Unit,
    onRedeem: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scroll position of the body column, remembered so recomposition keeps the user's place.
    val scroll = rememberScrollState()
    // Remembered once so the same requester stays attached to the code field across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    // Starts at the given product id. Tapping a tier card replaces it, and the next composition
    // passes the new value into page().
    var selectedProductId by remember { mutableStateOf("dailyoracle.plus.quarter") }
    // Raw text of the activation-code field; CodeSection reads it as code and writes it back
    // through onCodeChange.
    var redeemCode by remember { mutableStateOf("") }
    // Recomputed on every composition from the seed, the wall-clock time in milliseconds and the
    // current selection, so a tier tap or a keystroke yields a fresh page. The cards highlight
    // page.selectedProductId, the value page() returns, not the local variable directly.
    val page = PlusPaywallContent.page(seed, System.currentTimeMillis(), selectedProductId)

    // Back and the toolbar close button call the same dismiss handler.
    BackHandler(onBack = onDismiss)

    // The outer column fills the screen. TopBar stays outside the scrolling area, so it remains
    // visible while the body scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OraColors.backgroundPrimary),
    ) {
        TopBar(onDismiss = onDismiss)

        // weight(1f) gives the body all the height left below the top bar, which gives
        // verticalScroll a bounded viewport. Padding is applied after verticalScroll, so it
        // belongs to the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = Spacing.md)
                .padding(top = Spacing.sm, bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Header()
            BenefitsSection()
            // When page() yields no cards the row is left out entirely, and with it the spacedBy
            // gap it would add.
            if (page.tierCards.isNotEmpty()) {
                TierCardsRow(
                    cards = page.tierCards,
                    selectedProductId = page.selectedProductId,
                    onSelect = { id -> selectedProductId = id },
                )
            }
            ContactAuthorSection()
            DeviceIdSection(deviceId = deviceId, onCopy = onCopyDeviceId)
            // canRedeem is judged on the raw text, but the callback hands the caller the code
            // trimmed of surrounding whitespace; for example, typing "  AB12 " sends "AB12".
            CodeSection(
                code = redeemCode,
                onCodeChange = { redeemCode = it },
                requester = focusRequester,
                canRedeem = PlusPaywallContent.canRedeem(redeemCode),
                onRedeem = { onRedeem(redeemCode.trim()) },
            )
            // The legal links come last, so they appear only after the user scrolls to the bottom.
            LegalRow()
        }
    }
}

/**
 * Top row that places a single close button at the end side (right in left-to-right layouts); it
 * sits outside the scrolling column.
 */
@Composable
private fun TopBar(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TopBarHeight)
            .padding(horizontal = Spacing.md),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circled close button at the top end.
        ChromeCircleButton(
            "\u5173\u95ed",
            onDismiss,
        ) {
            Text(text = "×")
        }
    }
}

/**
 * The Box centres the gold pill horizontally whatever its width, with a little vertical breathing
 * room.
 */
@Composable
private fun Header() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xs),
        contentAlignment = Alignment.Center,
    ) {
        // Gold pill with the sparkle mark and the product name.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(PlusGold.copy(alpha = 0.12f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlusSparkle(PlusGold)
            Text(
                text = "DAILY ORACLE PLUS",
                color = PlusGold,
                style = TextStyle(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PlusSerif,
                    letterSpacing = 2.sp,
                ),
            )
        }
    }
}

/**
 * Shows the benefits from PlusPaywallContent as rows of two equal-width cells under a label.
 * chunked(2) splits the list into rows; for example, five benefits give rows of sizes 2, 2 and 1.
 */
@Composable
private fun BenefitsSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Uses exactly the same padding, colour and style as SectionLabel, written out inline.
        Text(
            text = "\u0050\u006c\u0075\u0073 \u6743\u76ca",
            modifier = Modifier.padding(horizontal = 2.dp),
            color = OraColors.textTertiary,
            style = TextStyle(
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = PlusSerif,
                letterSpacing = 1.sp,
            ),
        )

        // Two-column grid; an odd leftover row gets an empty trailing column.
        PlusPaywallContent.benefits.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell takes weight(1f), so two cells split the row's width equally after the
                // spacing.
                row.forEach { bene ->
                    BenefitCell(
                        bene = bene,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Without the weighted spacer, a lone cell would take the full width. The spacer
                // keeps it at half width, aligned with the left-hand cells above.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** A single benefit pill: glyph plus one-line title. */
@Composable
private fun BenefitCell(
    bene: PlusPaywallContent.Benefit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(Radius.md)
    // clip, background and border all use one shape, so the fill and the outline round the same
    // corners.
    Row(
        modifier = modifier
            .clip(shape)
            .background(OraColors.backgroundSecondary)
            .border(0.75.dp, oracleBorderColor, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlusBenefitGlyph(bene.glyph, PlusGold)
        // With maxLines = 1 and the default clip overflow, a long title is cut off at the cell
        // edge instead of wrapping.
        Text(
            text = bene.title,
            color = OraColors.textPrimary,
            maxLines = 1,
            style = TextStyle(
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = PlusSerif,
            ),
        )
    }
}

/**
 * Lays out every card side by side at equal weight, however many there are. A card shows as
 * selected only when its productId equals selectedProductId, so a null selection highlights none.
 */
@Composable
private fun TierCardsRow(
    cards: List<PlusPaywallContent.TierCard>,
    selectedProductId: String?,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        cards.forEach { card ->
            TierCard(
                card = card,
                selected = card.productId == selectedProductId,
                onClick = { onSelect(card.productId) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Box stacks the badge over the card column. TopCenter alignment plus a small negative offset
 * lifts the badge to the middle of the top edge.
 */
@Composable
private fun TierCard(
    card: PlusPaywallContent.TierCard,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(Radius.lg)

    // The badge sits over the card's top edge.
    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // clickable comes after clip, so the ripple follows the rounded corners. It comes before
        // padding, so taps on the padded area also count.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                // Selected: gold tint and a thicker gold border.
                .background(if (selected) PlusGold.copy(alpha = 0.08f) else OraColors.backgroundSecondary, shape)
                .border(
                    if (selected) 1.25.dp else 0.75.dp,
                    if (selected) PlusGold else oracleBorderColor,
                    shape,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = Spacing.xs, vertical = Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = card.name,
                color = OraColors.textPrimary,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlusSerif),
            )
            // The price turns gold together with the border, so the selected card is marked in two
            // places.
            Text(
                text = card.price,
                color = if (selected) PlusGold else OraColors.textPrimary,
                style = TextStyle(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        // The badge is drawn after the Column, so it paints on top of the card. badgeVisible
        // decides whether it shows. badgeHighlight switches between solid gold with white text and
        // a faint gold pill with gold text.
        if (card.badgeVisible) {
            Text(
                text = card.badge,
                modifier = Modifier
                    .offset(y = (-3).dp)
                    .clip(CircleShape)
                    .background(if (card.badgeHighlight) PlusGold else PlusGold.copy(alpha = 0.15f))
                    .padding(horizontal = 6.dp, vertical = 0.5.dp),
                color = if (card.badgeHighlight) Color.White else PlusGold,
                style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * A labelled card with a fixed message; it takes no parameters and offers no actions.
 */
@Composable
private fun ContactAuthorSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        SectionLabel("联系开发者")
        OracleCard {
            Text(
                text = "如需开通 Plus，请联系开发者获取激活码",
                color = OraColors.textSecondary,
                style = TextStyle(fontSize = 13.sp),
            )
        }
    }
}

/**
 * Shows the id read-only next to a copy button. Both boxes are 38 dp tall and share one shape and
 * border, so they line up. A tap goes straight to onCopy; this composable does not touch the
 * clipboard.
 */
@Composable
private fun DeviceIdSection(deviceId: String?, onCopy: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        SectionLabel("设备标识")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Device id field: single line, ellipsized.
            val shape = RoundedCornerShape(Radius.md)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .clip(shape)
                    .background(OraColors.backgroundSecondary)
                    .border(0.75.dp, oracleBorderColor, shape)
                    .padding(horizontal = Spacing.md),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A null id shows an empty box rather than hiding the row. A long id is cut to one
                // line with an ellipsis.
                Text(
                    text = deviceId ?: "",
                    color = OraColors.textSecondary,
                    style = TextStyle(
                        fontSize = 12.5.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.5.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Copy button
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .clip(shape)
                    .background(OraColors.backgroundSecondary)
                    .border(0.75.dp, oracleBorderColor, shape)
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // softWrap = false keeps the label on one line, so the button's width follows its
                // text.
                Text(
                    text = "复制",
                    color = OraColors.textPrimary,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlusSerif),
                )
            }
        }
    }
}

/**
 * The text lives in the caller and comes back through onCodeChange. canRedeem gates both the
 * keyboard's Done action and the button, so either path calls onRedeem only while it is true.
 */
@Composable
private fun CodeSection(
    code: String,
    onCodeChange: (String) -> Unit,
    requester: FocusRequester,
    canRedeem: Boolean,
    onRedeem: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        SectionLabel("激活码")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One shape shared by the field's clip and border; the button uses its own equal
            // Radius.md shape.
            val shape = RoundedCornerShape(Radius.md)
            // IME "Done" redeems only when the code is redeemable.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .focusRequester(requester)
                    .clip(shape)
                    .background(OraColors.backgroundSecondary)
                    .border(0.75.dp, oracleBorderColor, shape)
                    .padding(horizontal = Spacing.md),
                textStyle = TextStyle(
                    color = OraColors.textPrimary,
                    fontSize = 13.5.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (canRedeem) onRedeem() }),
                singleLine = true,
                cursorBrush = SolidColor(PlusGold),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Placeholder while the field is empty.
                        if (code.isEmpty()) Text(text = "在此粘贴", color = OraColors.textTertiary, style = TextStyle(fontSize = 12.5.sp))
                        // inner() draws the editable text and cursor after the placeholder, so
                        // they sit on top of it. The placeholder vanishes as soon as code is
                        // non-empty.
                        inner()
                    }
                },
            )

            // The button's active flag reads the same canRedeem value as the Done action, so the
            // two cannot disagree.
            OracleActivateButton(
                active = canRedeem,
                onClick = onRedeem,
            )
        }
    }
}

/**
 * Redeem button: dark fill, gold border and white text when active; neutral and not clickable
 * otherwise.
 */
@Composable
private fun OracleActivateButton(
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(Radius.md)
    // Fill, border and text colour all switch on the same flag, so the button's look always
    // matches whether it accepts taps.
    val fill = if (active) PlusCtaFill else OraColors.backgroundSecondary
    val border = if (active) PlusGold.copy(alpha = 0.6f) else oracleBorderColor
    val tint = if (active) Color.White else OraColors.textTertiary
    // In the inactive state an empty Modifier takes the place of clickable, so there is no click
    // handler and no ripple at all.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(shape)
            .background(fill)
            .border(0.75.dp, border, shape)
            .then(if (active) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "兑换",
            color = tint,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlusSerif),
        )
    }
}

/**
 * Two centred text links separated by a dot. Each tap builds an ACTION_VIEW intent from its
 * constant and starts it from the current Compose context, leaving the system to choose the app
 * that handles it.
 */
@Composable
private fun LegalRow() {
    val context = LocalContext.current
    // The context is read during composition and captured; the lambda itself runs only when a link
    // is tapped.
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Vertical padding applied after clickable makes the tap target taller than the text.
        Text(
            text = "服务条款",
            modifier = Modifier
                .clickable { open(TERMS_URL) }
                .padding(vertical = Spacing.xs),
            color = OraColors.textTertiary,
            style = TextStyle(fontSize = 12.sp),
        )
        // The separator has no click handler; only the two labels open links.
        Text(text = "·", color = OraColors.textTertiary, style = TextStyle(fontSize = 12.sp))
        Text(
            text = "隐私政策",
            modifier = Modifier
                .clickable { open(PRIVACY_URL) }
                .padding(vertical = Spacing.xs),
            color = OraColors.textTertiary,
            style = TextStyle(fontSize = 12.sp),
        )
    }
}

/** Section header: small tracked serif text in the tertiary tone. */
@Composable
private fun SectionLabel(text: String) {
    // Used by the contact, device-id and code sections; BenefitsSection repeats this style inline
    // for its own heading.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 2.dp),
        color = OraColors.textTertiary,
        style = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = PlusSerif,
            letterSpacing = 1.sp,
        ),
    )
}

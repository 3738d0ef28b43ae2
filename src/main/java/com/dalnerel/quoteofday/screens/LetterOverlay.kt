/*
 * Shows the letter as a full-screen sheet that springs up from below when first composed and
 * springs back down before the host is told to remove it. One float state, slide, sets the sheet's
 * vertical offset as a fraction of the available height. The entrance effect and the shared
 * dismiss lambda both write it. The close button and system back both go through that lambda,
 * which ignores repeat calls. Body paragraphs pass through bodyText, which turns copy-target
 * matches into clickable spans that report the matched text to onCopy.
 */
package com.dalnerel.quoteofday.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.components.ChromeCircleButton
import com.dalnerel.quoteofday.data.LetterCopy
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.SpringMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private val LetterSerif = FontFamily.Serif

private val TitleStyle = OraTypography.navTitle.copy(
    fontWeight = FontWeight.Medium,
    fontFamily = LetterSerif,
)

private val BodyStyle = TextStyle(
    fontSize = 17.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = LetterSerif,
    lineHeight = 28.sp,
)

// Copy-target token: a tappable underline span.
private val CopyStyle = SpanStyle(
    color = OraColors.textSecondary,
    textDecoration = TextDecoration.Underline,
)

/**
 * Headings keep the body size and line height and differ only by weight.
 */
private val HeadingStyle = BodyStyle.copy(fontWeight = FontWeight.Medium)

// Letter signoff — smaller than the body text.
private val SignoffStyle = BodyStyle.copy(fontSize = 15.sp, lineHeight = 24.sp)

/**
 * The letter, presented as a full-screen overlay that slides up from below.
 * The close control sits at the top-right; dismissal (close or back) animates
 * the sheet back down with the bounce spring before calling [onDismiss].
 *
 * Occurrences of the copy targets in body text become underlined spans that
 * forward to [onCopy].
 */
@Composable
fun LetterOverlay(
    onDismiss: () -> Unit,
    onCopy: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composable, so if the overlay leaves composition the exit
    // animation is cancelled and onDismiss is not called.
    val scope = rememberCoroutineScope()
    // Normalized entrance progress: 1 = fully below the screen, 0 = resting.
    val slide = remember { mutableFloatStateOf(1f) }

    // Keyed on Unit, so the entrance runs once each time the overlay enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val spring = SpringMotion.spec(MotionPreset.BOUNCE)
        // Each frame writes slide, and only the offset lambda reads it, so frames re-place the
        // sheet without recomposing the letter text.
        animate(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = spring,
            block = { value, _ -> slide.floatValue = value },
        )
    }

    // Animate back down, then ask the host to remove the overlay. A second close or back during
    // the exit is ignored, so the host is asked once.
    val exiting = remember { mutableStateOf(false) }
    val dismiss: () -> Unit = dismiss@{
        // exiting is never reset, so after the first close or back, all later ones do nothing
        // until the host removes the overlay.
        if (exiting.value) return@dismiss
        exiting.value = true
        scope.launch {
            val spring = SpringMotion.spec(MotionPreset.BOUNCE)
            // Starts from the current slide value rather than 0, so a dismiss during the entrance
            // reverses from where the sheet is, without a jump.
            animate(
                initialValue = slide.floatValue,
                targetValue = 1f,
                animationSpec = spring,
                block = { value, _ -> slide.floatValue = value },
            )
            // Runs only after animate returns, once the sheet has reached fully below the screen.
            onDismiss()
        }
    }

    // While the overlay is composed, back presses are consumed here and take the same animated
    // path as the close button.
    BackHandler(onBack = dismiss)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // Height in pixels inside the system-bar insets, which the offset multiplies by slide. For
        // example, 2000 px and slide 0.25 give a 500 px downward shift, and slide 1 moves the
        // sheet a full height down, out of view.
        val heightPx = constraints.maxHeight

        // Page background + sheet content, sliding as a whole.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, (slide.floatValue * heightPx).roundToInt()) }
                .background(OraColors.backgroundPrimary),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Close bar — top-right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.md),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChromeCircleButton("关闭", dismiss) {
                    Text("✕")
                }
            }

            // Scrolling letter body.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.md)
                    .padding(top = Spacing.sm, bottom = Spacing.xxl),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Blocks render in list order. Only Body blocks get copy spans; titles, headings
                // and signoffs stay plain text.
                LetterCopy.android.forEach { block ->
                    when (block) {
                        is LetterCopy.Block.Title -> Text(
                            text = block.text,
                            color = OraColors.textPrimary,
                            style = TitleStyle,
                        )
                        is LetterCopy.Block.Heading -> Text(
                            text = block.text,
                            color = OraColors.textPrimary,
                            style = HeadingStyle,
                        )
                        is LetterCopy.Block.Body -> Text(
                            text = bodyText(block.text, onCopy),
                            color = OraColors.textPrimary,
                            style = BodyStyle,
                        )
                        is LetterCopy.Block.Signoff -> {
                            // This adds to the column's md spacing, so the signoff sits a further
                            // sm below the block before it.
                            Spacer(Modifier.height(Spacing.sm))
                            Text(
                                text = block.text,
                                color = OraColors.textSecondary,
                                style = SignoffStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a [AnnotatedString] from a letter paragraph: removes the [点击复制]
 * hint and turns each occurrence of a copy target into a tappable underline
 * span that forwards to [onCopy]. Other text renders as plain body text.
 */
private fun bodyText(text: String, onCopy: (String) -> Unit): AnnotatedString {
    // The hint marker is removed before matching, so every index below refers to the stripped
    // text.
    val withoutHint = text.replace("[点击复制]", "")
    return buildAnnotatedString {
        var index = 0
        while (true) {
            // Searches every target from index and keeps the earliest hit. When two targets start
            // at the same position, minByOrNull keeps the one listed first in copyTargets.
            val next = LetterCopy.copyTargets
                .mapNotNull { target ->
                    val at = withoutHint.indexOf(target, startIndex = index)
                    if (at >= 0) at to target else null
                }
                .minByOrNull { it.first }

            // When no match remains, the rest of the paragraph is appended plain. A paragraph with
            // no targets is therefore emitted whole in a single pass.
            if (next == null) {
                append(withoutHint.substring(index))
                break
            }

            // Example: for "Tap ABC or XY" with targets XY and ABC, pass one finds ABC at 4,
            // appends "Tap ", links ABC and sets index to 7. Pass two finds XY at 11, appends " or
            // ", links XY and sets index to 13. Pass three finds nothing and appends the empty
            // remainder.
            append(withoutHint.substring(index, next.first))
            // Both the tag and the value handed to onCopy are the matched target text.
            val link = LinkAnnotation.Clickable(
                tag = next.second,
                styles = TextLinkStyles(style = CopyStyle),
                linkInteractionListener = { onCopy(next.second) },
            )
            withLink(link) { append(next.second) }
            // Resumes after the linked span, so matches never overlap, and a target found inside
            // an earlier match is not linked on its own.
            index = next.first + next.second.length
        }
    }
}

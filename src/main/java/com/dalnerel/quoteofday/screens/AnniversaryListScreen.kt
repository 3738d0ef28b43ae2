/*
 * Shows a full-screen list of saved anniversaries read from a file through AnniversaryStore, and
 * swaps the whole list out for AnniversaryEditScreen when the user adds an entry or taps one.
 * Remembered state holds three things: the list, a flag that picks which branch renders, and the
 * id being edited. Saving or deleting writes the file on the IO dispatcher, rereads the ordered
 * list, closes the editor and then calls onChanged. Each row shows a month-day label and a
 * countdown that AnniversarySchedule derives from the stored date. AnniversarySection and
 * AnniversaryDivider are public helpers that draw a titled rounded card and the rule between its
 * rows.
 */
package com.dalnerel.quoteofday.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.data.Anniversary
import com.dalnerel.quoteofday.data.AnniversarySchedule
import com.dalnerel.quoteofday.data.AnniversaryStore
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.Spacing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 生日 / 纪念日列表。 */
@Composable
fun AnniversaryListScreen(
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store file is resolved once and kept across recompositions, so every read and write
    // below uses the same file.
    val file = remember { AnniversaryStore.file(context) }
    // The first load reads the file directly during composition. Later refreshes replace this list
    // only after a save or delete finishes.
    var items by remember { mutableStateOf(AnniversaryStore.ordered(file)) }
    var editorOpen by remember { mutableStateOf(false) }
    // A null id while the editor is open means the editor is in add mode.
    var editingId by remember { mutableStateOf<String?>(null) }

    // This handler is composed before either branch, so a back handler composed later inside the
    // editor would take priority over it.
    BackHandler { onDismiss() }

    if (editorOpen) {
        // The entry is looked up by id in the current list. If the id is null or no longer
        // present, current is null, and the editor opens in add mode with no delete action.
        val current = editingId?.let { id -> items.find { it.id == id } }
        AnniversaryEditScreen(
            anniversary = current,
            onCancel = {
                editorOpen = false
                editingId = null
            },
            onSave = { title, date ->
                scope.launch {
                    // Only the file write runs on the IO dispatcher. The code after this block
                    // resumes on the scope's own dispatcher, where the state updates happen.
                    withContext(Dispatchers.IO) {
                        if (current == null) AnniversaryStore.add(file, title, date)
                        else AnniversaryStore.update(file, current.id, title, date)
                    }
                    // The list is reread from the file rather than patched in place, so it always
                    // reflects the store's own ordering after the change.
                    items = AnniversaryStore.ordered(file)
                    editorOpen = false
                    editingId = null
                    // onChanged fires only after the write and the reread have both finished.
                    onChanged()
                }
            },
            onDelete = if (current == null) null else {
                {
                    // This follows the same order as saving: delete on IO, reread, close the
                    // editor, then notify.
                    scope.launch {
                        withContext(Dispatchers.IO) { AnniversaryStore.delete(file, current.id) }
                        items = AnniversaryStore.ordered(file)
                        editorOpen = false
                        editingId = null
                        onChanged()
                    }
                }
            },
        )
    } else {
        // Modifier order matters here. The background is drawn behind the system bars, the insets
        // padding keeps content clear of them, and the later padding sits inside the scroll so it
        // scrolls with the content.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(OraColors.backgroundPrimary)
                .windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.md)
                .padding(top = Spacing.md, bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            AnniversaryTopBar(
                onDismiss = onDismiss,
                onAdd = {
                    editingId = null
                    editorOpen = true
                },
            )
            // Tapping a row only records its id and opens the editor. The entry itself is resolved
            // from items on the next composition.
            AnniversaryListBody(
                items = items,
                onRowClick = {
                    editingId = it
                    editorOpen = true
                },
            )
        }
    }
}

@Composable
private fun AnniversaryListBody(items: List<Anniversary>, onRowClick: (String) -> Unit) {
    // With no entries, a hint text replaces the section card.
    if (items.isEmpty()) {
        Text(
            text = "添加生日、纪念日等重要日子。",
            style = OraTypography.settingLabel,
            color = OraColors.textPrimary,
            modifier = Modifier.padding(horizontal = Spacing.xs, vertical = Spacing.xl),
        )
    } else {
        AnniversarySection(title = "纪念日") {
            // A divider goes before every row except the first, so n rows get n − 1 dividers;
            // three entries draw two.
            items.forEachIndexed { index, item ->
                if (index > 0) AnniversaryDivider()
                AnniversaryRow(item) { onRowClick(item.id) }
            }
        }
    }
}

@Composable
private fun AnniversaryTopBar(onDismiss: () -> Unit, onAdd: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "完成",
            style = OraTypography.settingValue,
            color = OraColors.textPrimary,
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.md))
                .clickable(onClick = onDismiss)
                .padding(horizontal = Spacing.xs, vertical = Spacing.xs),
        )
        // The weighted spacer takes all free width, pushing the add button to the far edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = "添加",
            style = OraTypography.settingValue,
            color = OraColors.textPrimary,
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.md))
                .clickable(onClick = onAdd)
                .padding(horizontal = Spacing.xs, vertical = Spacing.xs),
        )
    }
}

@Composable
private fun AnniversaryRow(item: Anniversary, onClick: () -> Unit) {
    // The title and date are stacked on the left. The countdown and chevron are pushed to the
    // right by the weighted spacer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(
                text = item.title,
                style = OraTypography.settingLabel,
                color = OraColors.textPrimary,
                maxLines = 1,
            )
            Text(
                text = AnniversarySchedule.monthDayText(item.date),
                style = OraTypography.settingValue,
                color = OraColors.textTertiary,
            )
        }
        Spacer(Modifier.weight(1f).width(Spacing.sm))
        // The countdown is recomputed from the stored date on each recomposition, so it is never
        // stored on the item.
        Text(
            text = AnniversarySchedule.countdownText(
                AnniversarySchedule.daysUntilNextOccurrence(item.date),
            ),
            style = OraTypography.settingValue,
            color = OraColors.textSecondary,
        )
        // The chevron is decorative, so a null contentDescription keeps accessibility services
        // from announcing it.
        Icon(
            painter = painterResource(R.drawable.ic_fluent_chevron_right),
            contentDescription = null,
            tint = OraColors.textTertiary,
            modifier = Modifier.width(11.dp).height(11.dp),
        )
    }
}

// ---- Reusable grouped list primitives ----

@Composable
fun AnniversarySection(title: String? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // When the title is null, only the card is drawn, with no label above it.
        if (title != null) {
            Text(
                text = title,
                style = OraTypography.sectionLabel,
                color = OraColors.textTertiary,
                modifier = Modifier.padding(start = Spacing.xs),
            )
        }
        // Clipping before the background rounds both the fill and the click ripples of the rows
        // inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.lg))
                .background(OraColors.backgroundSecondary),
        ) {
            content()
        }
    }
}

@Composable
fun AnniversaryDivider() {
    // The start padding insets the rule slightly from the card's leading edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = Spacing.xs),
        color = OraColors.borderTertiary,
    )
}

/*
 * Shows a form for creating or editing an anniversary, with a title and a date. The title and date
 * are kept as local state and are only passed to `onSave` when the user saves. A null
 * `anniversary` means a new entry, which starts with an empty title and today's date. An existing
 * entry also gets a delete row. The delete row opens a confirmation dialog, and `onDelete` is
 * called only after the user confirms.
 */
package com.dalnerel.quoteofday.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dalnerel.quoteofday.components.OracleAnniversaryCard
import com.dalnerel.quoteofday.data.Anniversary
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.Spacing
import java.time.LocalDate

@Composable
fun AnniversaryEditScreen(
    anniversary: Anniversary?,
    onCancel: () -> Unit,
    onSave: (String, LocalDate) -> Unit,
    onDelete: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Keyed on the id, so switching to a different anniversary, or between new (null id) and
    // existing, resets the edits; recompositions for the same id keep what the user typed.
    var title by remember(anniversary?.id) {
        mutableStateOf(anniversary?.title.orEmpty())
    }
    var date by remember(anniversary?.id) {
        // A new entry defaults to today's date in the device's default time zone.
        mutableStateOf(anniversary?.date ?: LocalDate.now())
    }
    // This flag is not keyed on the id, so an open dialog stays open if the anniversary changes.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Recomputed on each recomposition: a title of "  Trip " is saved as "Trip", and a title of
    // only spaces leaves this empty, which disables saving.
    val trimmedTitle = title.trim()

    // Routes the system back gesture to the same `onCancel` as the cancel label, so leaving by
    // back also discards unsaved edits.
    BackHandler {
        onCancel()
    }

    // The background is applied before the inset padding so it also fills behind the system bars.
    // The scroll is applied before the content padding so the padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OraColors.backgroundPrimary)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.md)
            .padding(top = Spacing.md, bottom = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalAlignment = Alignment.Start
    ) {
        AnniversaryEditorBar(
            canSave = trimmedTitle.isNotEmpty(),
            onCancel = onCancel,
            onSave = {
                if (trimmedTitle.isNotEmpty()) {
                    onSave(trimmedTitle, date)
                }
            }
        )

        OracleAnniversaryCard(
            title = title,
            onTitleChange = { title = it },
            date = date,
            onDateChange = { date = it },
            modifier = Modifier.fillMaxWidth()
        )

        // The delete row only appears when editing an existing anniversary.
        if (anniversary != null) {
            AnniversarySection {
                Text(
                    text = "删除纪念日",
                    color = OraColors.ji,
                    style = OraTypography.settingLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showDeleteDialog = true }
                        .padding(horizontal = Spacing.md, vertical = 12.dp)
                )
            }
        }
    }

    // The dialog needs both the flag and a non-null `onDelete`; without a callback, tapping the
    // delete row sets the flag but shows nothing.
    if (showDeleteDialog && onDelete != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text(text = "删除纪念日？") },
            text = { Text(text = "删除后这个时间点将不再保留。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDelete()
                    }
                ) {
                    Text(text = "删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(text = "取消")
                }
            }
        )
    }
}

@Composable
private fun AnniversaryEditorBar(
    canSave: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // Cancel sits at the start of the row, and the weighted spacer pushes save to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "取消",
            color = OraColors.textPrimary,
            style = OraTypography.settingValue,
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.md))
                .clickable { onCancel() }
                .padding(horizontal = Spacing.xs, vertical = Spacing.xs)
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "保存",
            color = if (canSave) OraColors.textPrimary else OraColors.textTertiary,
            style = OraTypography.settingValue,
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.md))
                .clickable(enabled = canSave) { onSave() }
                .padding(horizontal = Spacing.xs, vertical = Spacing.xs)
        )
    }
}

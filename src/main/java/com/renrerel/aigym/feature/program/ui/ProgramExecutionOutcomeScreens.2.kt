/*
 * Renders a program assessment as a badge label above a text button that opens a dropdown of
 * decision actions. The menu's open state is local to this composable and keyed on the workout id,
 * so a new assessment starts with the menu closed. While a save is in progress, the button and the
 * action rows are disabled. Picking an action closes the menu first and then calls the caller's
 * callback.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun ProgramAssessmentScreen(
    assessment: WorkoutScores,
    ui: ProgramAssessmentUi,
    secondActionText: String,
    isSaving: Boolean,
    onProgress: () -> Unit,
    onReturnToProgram: () -> Unit,
    onBackToProgram: () -> Unit,
    onShowResults: () -> Unit,
) {
    // Keying remember on workoutId throws away the old state when the assessment changes to
    // another workout, so a menu left open for one workout does not reappear for the next.
    var expanded by remember(assessment.workoutId) { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = ui.badgeLabel,
            style = MaterialTheme.typography.labelMedium,
            color = ui.accent,
        )
        // Box gives the dropdown the button's position as its anchor, so the menu opens next to
        // the button.
        Box {
            // Disabling on isSaving stops the menu from being reopened during a save. A menu that
            // is already open stays visible, but its action rows turn disabled at the same time.
            TextButton(
                onClick = { expanded = true },
                enabled = !isSaving,
                modifier = Modifier.testTag("program_assessment_decision_menu"),
            ) {
                Text(ui.decisionMenuLabel)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.testTag("program_assessment_decision_dropdown"),
            ) {
                // Title and detail rows are informational only and just close the menu.
                DropdownMenuItem(
                    text = { Text(ui.decisionTitle) },
                    onClick = { expanded = false },
                    enabled = false,
                )
                // A detail that is empty or only whitespace adds no row, so only the title shows
                // above the actions.
                if (ui.decisionDetail.isNotBlank()) {
                    DropdownMenuItem(
                        text = { Text(ui.decisionDetail) },
                        onClick = { expanded = false },
                        enabled = false,
                    )
                }
                // The flag is cleared before onProgress runs, so the menu closes even if the
                // callback moves to another screen.
                DropdownMenuItem(
                    text = { Text("Apply decision") },
                    onClick = {
                        expanded = false
                        onProgress()
                    },
                    enabled = !isSaving,
                )
                // When the decision is a stop, the back row is left out and Apply decision is the
                // only enabled row.
                if (!ui.isStop) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                "Back to program",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        onClick = {
                            expanded = false
                            onBackToProgram()
                        },
                        enabled = !isSaving,
                    )
                }
            }
        }
    }
}

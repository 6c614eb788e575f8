/*
 * Shows the warm-up ladder for the working load: the load, one tappable row per warm-up rung, and
 * a button to skip the warm-up. The one piece of local state, `selected`, holds the rung being
 * edited. Tapping a row sets it, which composes `FreeSetWeightEditor`. Saving sends `onRecord` a
 * copy of that rung with the edited load, then clears `selected`. Cancelling only clears it.
 */
package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron

@Composable
fun WarmupLadderScreen(
    assignedLoadKg: Double,
    barMassKg: Double,
    rungs: List<WarmupRungUi>,
    onRecord: (WarmupRungUi) -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `remember` keeps the selection across recompositions, and null means no editor is shown.
    // Only one rung can be edited at a time.
    var selected by remember { mutableStateOf<WarmupRungUi?>(null) }
    Column(modifier.fillMaxSize().background(FreeSetColors.background).padding(horizontal = 22.dp).padding(bottom = 40.dp)) {
        BackChevron(onBack, color = FreeSetColors.text, label = "К рабочему подходу")
        Text(
            "Разминка", Modifier.padding(top = 16.dp), color = FreeSetColors.text,
            style = freeInter(30, FontWeight.Bold, letterSpacing = -0.9),
        )
        Text(
            "Рабочий вес — ${freeKg(assignedLoadKg)} кг. Разминочные подходы записываются отдельно и не влияют на расчёт следующего веса.",
            Modifier.padding(top = 10.dp), color = FreeSetColors.secondary,
            style = freeInter(15, FontWeight.Normal, lineHeight = 19),
        )
        if (rungs.isEmpty()) {
            Text(
                "Нет доступной разминки для этого веса и набора блинов.",
                Modifier.padding(top = 24.dp), color = FreeSetColors.secondary,
                style = freeInter(15, FontWeight.Normal),
            )
        } else {
            Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each row's lambda captures its own `rung`, so the editor opens with that row's
                // load.
                rungs.forEach { rung -> WarmupRungRow(rung, onEdit = { selected = rung }) }
            }
        }
        // The weight takes the leftover height, which pushes the skip button to the bottom of the
        // screen.
        Spacer(Modifier.height(16.dp).weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Skipping is offered only when there are rungs. With an empty list, only the
            // empty-state message and the back chevron act.
            if (rungs.isNotEmpty()) WarmSecondary("Пропустить разминку", onSkip)
        }
    }

    // The editor is bounded from the bar mass up to 300 kg, so a rung cannot be set below the
    // empty bar. For example, with `barMassKg = 20.0` and a rung edited from 60 to 65, `onRecord`
    // gets `loadKg = 65.0` and a title built from `freeKg(65.0)`. All other fields, such as
    // `reason` and `platesPerSide`, are copied from the original rung unchanged.
    selected?.let { rung ->
        FreeSetWeightEditor(
            initial = rung.loadKg,
            min = barMassKg,
            max = 300.0,
            onSave = { kg ->
                onRecord(rung.copy(loadKg = kg, title = "${freeKg(kg)} кг"))
                selected = null
            },
            onCancel = { selected = null },
        )
    }
}

@Composable
private fun WarmupRungRow(rung: WarmupRungUi, onEdit: () -> Unit) {
    // `clip` comes before `background` and `clickable`, so both the card fill and the press
    // feedback take the rounded shape. The whole row is the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FreeSetColors.card)
            .clickable(onClick = onEdit).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum width keeps the load column aligned across rows with different title
        // lengths.
        Text(
            rung.title, Modifier.widthIn(min = 78.dp), color = FreeSetColors.text,
            style = freeMono(20, FontWeight.Bold),
        )
        Column(Modifier.weight(1f)) {
            Text(rung.reason, color = FreeSetColors.text, style = freeInter(16, FontWeight.SemiBold))
            Text(
                plateCopy(rung.platesPerSide), Modifier.padding(top = 3.dp),
                color = FreeSetColors.text.copy(alpha = 0.5f), style = freeInter(13, FontWeight.Normal),
            )
        }
        // The pencil glyph has no click handler of its own, and taps reach the row's `onEdit`.
        Text(
            "✎", Modifier.padding(10.dp), color = FreeSetColors.text.copy(alpha = 0.3f),
            style = freeInter(13, FontWeight.SemiBold),
        )
    }
}

@Composable
private fun WarmSecondary(title: String, action: () -> Unit) {
    // Draws the outlined button on a white rounded background.
    ActionButton(title, action, Modifier.background(Color.White, RoundedCornerShape(25.dp)), outline = true)
}

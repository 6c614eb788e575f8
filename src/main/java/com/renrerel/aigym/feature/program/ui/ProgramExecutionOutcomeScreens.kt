package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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

private val OutcomeLight = Color(0xFFF0F0F0)
private val OutcomeDark = Color(0xFF0A0A0B)
private val OutcomeInk = Color(0xFF1F1F1F)
private val OutcomeText = Color(0xFFF4F3F1)
private val OutcomeSurface = Color(0xFF16161A)
private val OutcomeGreen = Color(0xFF6BE39A)
private val OutcomeMuted = Color(0xFF9D9D9D)
private val OutcomeAmber = Color(0xFFF2B23E)

// Result of a single set: metrics card, optional decision card and a footer with the next step.
@Composable
fun ProgramAssessmentScreen(model: ProgramAssessmentUi, onContinue: () -> Unit, onRepeat: () -> Unit, onFinish: () -> Unit, busy: Boolean = false, modifier: Modifier = Modifier) {
    // Keyed on the set number and decision title, so the menu starts closed again whenever a
    // different result is shown instead of staying open over it.
    var menu by remember(model.ordinal, model.decisionTitle) { mutableStateOf(false) }
    Column(modifier.fillMaxSize().background(OutcomeLight)) {
        // Weight 1 gives the scrolling part only the height left over, which keeps the footer
        // fixed at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Результат подхода ${model.ordinal}", style = outcomeInter(26, FontWeight.SemiBold, 30), color = OutcomeInk)
                Box(contentAlignment = Alignment.TopStart) {
                    // While busy, the menu cannot be opened. If it is already open, its items are
                    // disabled too.
                    Text("⋯", Modifier.clickable(enabled = !busy) { menu = true }, color = OutcomeInk.copy(alpha = .52f), style = outcomeInter(24, FontWeight.Normal, 24))
                    DropdownMenu(menu, { menu = false }) {
                        // The menu is closed before the callback runs, so it does not stay open if
                        // the callback changes or replaces this screen.
                        DropdownMenuItem(text = { Text("Повторить подход") }, onClick = { menu = false; onRepeat() }, enabled = !busy)
                        DropdownMenuItem(text = { Text("Завершить тренировку") }, onClick = { menu = false; onFinish() }, enabled = !busy)
                    }
                }
            }
            Column(Modifier.fillMaxWidth().padding(top = 18.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(20.dp)) {
                if (model.isContinue) {
                    Text("в диапазоне", style = outcomeInter(10, FontWeight.Normal, 12), color = Color.White, modifier = Modifier.clip(RoundedCornerShape(3.dp)).background(Color(0xFF388043)).padding(horizontal = 8.dp, vertical = 4.dp))
                }
                // Only continue results show the badge. Stop results sit 2dp below the card top,
                // and every other outcome keeps 12dp even without the badge.
                Row(Modifier.fillMaxWidth().padding(top = if (model.isStop) 2.dp else 12.dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                    AssessmentMetric("Вес", "${model.currentWeightKg} кг", Modifier.weight(1f))
                    AssessmentMetric("Повторы", model.reps?.toString() ?: "—", Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                    AssessmentMetric("Средняя скорость", model.meanMcvMps?.let { formatDecimal(it, 2) } ?: "—", Modifier.weight(1f))
                    AssessmentMetric("Усталость", model.fatiguePct?.let { formatDecimal(it, 0) + "%" } ?: "—", Modifier.weight(1f))
                }
                HorizontalDivider(Modifier.padding(top = 16.dp), color = OutcomeInk.copy(alpha = .12f))
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Анализ подхода", style = outcomeInter(14, FontWeight.Normal, 18), color = OutcomeInk)
                    Text("Недоступен", style = outcomeInter(13, FontWeight.Normal, 17), color = OutcomeInk.copy(alpha = .38f))
                }
            }
            // The decision card is shown for every outcome except continue, so stop and any other
            // outcome both show title and detail.
            if (!model.isContinue) {
                Column(Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(20.dp)) {
                    Text(model.decisionTitle, style = outcomeInter(30, FontWeight.Bold, 34), color = OutcomeInk)
                    if (model.decisionDetail.isNotBlank()) {
                        Text(model.decisionDetail, style = outcomeInter(14, FontWeight.Normal, 19), color = OutcomeInk.copy(alpha = .55f), modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)).background(Color.White).padding(start = 20.dp, top = 29.dp, end = 20.dp, bottom = 10.dp)) {
            // The offset only moves where the row is drawn, pulling it 11dp up into the 29dp top
            // padding. Layout still measures it at its original place, so the button below does
            // not move up with it.
            Row(Modifier.fillMaxWidth().offset(y = (-11).dp), horizontalArrangement = Arrangement.spacedBy(42.dp), verticalAlignment = Alignment.Top) {
                FooterMetric("Рекомендуемый вес", model.nextWeightKg?.let { "$it кг" } ?: "—", Modifier.weight(1f))
                FooterMetric("Отдых", clock(model.restSeconds), Modifier.weight(1f))
            }
            // On a stop result the main button goes to onFinish, the same action as the menu's
            // finish item, so the footer never offers another set after a stop.
            AssessmentPrimaryButton(
                text = if (model.isStop) "К итогам тренировки" else "Следующий подход",
                onClick = if (model.isStop) onFinish else onContinue,
                enabled = !busy,
                modifier = Modifier.padding(top = 18.dp)
            )
        }
    }
}

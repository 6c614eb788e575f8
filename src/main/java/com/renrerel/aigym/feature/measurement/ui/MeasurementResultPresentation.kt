/*
 * Shows the outcome of one measured set with Compose, plus a separate analysis screen for bench
 * press sets. MeasurementResultScreen finds the set's ordinal in the selected session and picks
 * the bench analysis that matches the set. While that analysis is idle, it requests it through
 * loadBench. The analysis then fills the feedback card and the recommended load in the footer.
 * MeasurementAnalysisScreen loads the analysis by set id and hands it to BenchAnalysisContent. Any
 * value missing from the set or the analysis is shown as the placeholder text "Недостаточно
 * данных" instead of a number.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.BenchAnalysisContent
import com.renrerel.aigym.feature.history.ui.BenchAnalysisStyle
import com.renrerel.aigym.feature.measurement.MeasurementSetRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import java.util.Locale

/**
 * The Russian locale gives decimals a comma separator, so a weight of 82.5 is formatted as "82,5".
 */
private val ResultLocale = Locale("ru", "RU")

@Composable
fun MeasurementResultScreen(
    set: MeasurementSetRead,
    state: MeasurementState,
    back: () -> Unit,
    another: () -> Unit,
    loadBench: () -> Unit,
    onOpenAnalysis: () -> Unit,
) {
    // The ordinal is null when no session is selected or the set is not among its numbered sets,
    // and the title then omits the number.
    val ordinal = numberedSets(state.selectedSession?.sets.orEmpty()).firstOrNull { it.set.setId == set.setId }?.ordinal
    // A null result flows through the safe calls below as no feedback text and no recommended
    // load.
    val analysis = matchingBenchAnalysis(set, state.benchAnalysis)
    if (set.exerciseType == "BENCH_PRESS") {
        // Keyed on the analysis state and on isLoading, the effect runs again whenever either
        // changes. It calls loadBench only while Idle and no other load runs (the store refuses
        // it then), so a load in progress or a finished one is not requested again.
        LaunchedEffect(set.setId, state.benchAnalysis, state.isLoading) {
            if (!state.isLoading && state.benchAnalysis == HistoryStore.AnalysisState.Idle) loadBench()
        }
    }
    Column(Modifier.fillMaxSize().background(Background)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BackChevron(back)
                Text(ordinal?.let { "Результат подхода $it" } ?: "Результат подхода", Modifier.weight(1f), color = Ink, style = aiGymTypography.headlineLarge.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp))
            }
            Card {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The weight always gets one decimal, so 100.0 shows as "100,0" followed by
                    // the unit "кг".
                    ResultMetric("Вес", String.format(ResultLocale, "%.1f", set.weightKg), "кг", Modifier.weight(1f))
                    ResultMetric("Повторы", set.repCount.toString(), null, Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // A null mean velocity reaches ResultMetric as a null value, which renders the
                    // placeholder instead of a number.
                    ResultMetric("Средняя скорость", set.meanVelocityMps?.let { String.format(ResultLocale, "%.2f", it) }, "м/с", Modifier.weight(1f))
                    // Fatigue is always passed as null, so this cell always shows the placeholder.
                    ResultMetric("Усталость", null, null, Modifier.weight(1f))
                }
                // The doubled percent sign prints a literal "%", so 12.34 becomes "Потеря
                // скорости: 12,3%". The line is omitted entirely when the loss is null.
                set.velocityLossPct?.let { Text(String.format(ResultLocale, "Потеря скорости: %.1f%%", it), color = Secondary, style = body(13)) }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Background))
                // Only bench press rows get the click handler. Other exercises show the
                // placeholder where bench press shows a chevron.
                Row(Modifier.fillMaxWidth().then(if (set.exerciseType == "BENCH_PRESS") Modifier.clickable(onClick = onOpenAnalysis) else Modifier).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Анализ подхода", Modifier.weight(1f), color = Ink, style = body(14))
                    Text(if (set.exerciseType == "BENCH_PRESS") "›" else "Недостаточно данных", color = Secondary, style = body(if (set.exerciseType == "BENCH_PRESS") 26 else 12))
                }
            }
            Card {
                Text("Обратная связь", color = Ink, style = body(17, FontWeight.SemiBold))
                // Title, text and summary are collected, then blank and repeated strings are
                // dropped. A summary equal to the title therefore prints once.
                val feedback = listOfNotNull(analysis?.decision?.title, analysis?.decision?.text, analysis?.summaryText).filter { it.isNotBlank() }.distinct()
                if (feedback.isEmpty()) Text("Недостаточно данных", color = Secondary, style = body(15)) else feedback.forEach { Text(it, color = Ink, style = body(15)) }
            }
        }
        // The BigDecimal is printed without trailing zeros or exponent, so 62.50 gives "62.5 кг"
        // and 100.00 gives "100 кг". Unlike the figures above, it uses a dot separator.
        val nextLoad = analysis?.decision?.nextLoadKg?.stripTrailingZeros()?.toPlainString()?.let { "$it кг" } ?: "Недостаточно данных"
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)).padding(20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                FooterMetric("Рекомендуемый вес", nextLoad, Modifier.weight(1f))
                FooterMetric("Отдых", "Недостаточно данных", Modifier.weight(1f))
            }
            Primary("Следующий подход", state.canPrepareSet, another)
        }
    }
}

@Composable
private fun ResultMetric(label: String, value: String?, unit: String?, modifier: Modifier) = Column(modifier.padding(vertical = 8.dp)) {
    // A null value replaces both the number and the unit with the smaller bold placeholder.
    if (value == null) Text("Недостаточно данных", color = Ink, style = body(14, FontWeight.Bold))
    else Row(verticalAlignment = Alignment.Bottom) {
        Text(value, color = Ink, style = body(26, FontWeight.Bold))
        unit?.let { Text(it, Modifier.padding(start = 2.dp, bottom = 2.dp), color = Secondary, style = body(14, FontWeight.SemiBold)) }
    }
    Text(label, color = Secondary, style = body(12))
}

@Composable
private fun FooterMetric(label: String, value: String, modifier: Modifier) = Column(modifier) {
    Text(label, color = Secondary, style = body(14))
    // The text size is chosen by comparing against the placeholder string. The placeholder renders
    // at 14 sp and real values at 26 sp.
    Text(value, color = Ink, style = body(if (value == "Недостаточно данных") 14 else 26, FontWeight.Bold))
}

/**
 * Known exercise codes map to Russian titles, and any other code falls back to the generic
 * "Подход".
 */
private fun MeasurementSetRead.exerciseTitle(): String = when (exerciseType) {
    "BENCH_PRESS" -> "Жим лёжа"
    "DEADLIFT" -> "Становая тяга"
    else -> "Подход"
}

@Composable
fun MeasurementAnalysisScreen(
    state: MeasurementState,
    setId: String,
    onBack: () -> Unit,
    onLoadBench: (String) -> Unit,
    onOpenMovement: (Int, String) -> Unit,
) = Screen {
    BackChevron(onBack)
    Title("Анализ подхода")
    // A ready analysis that belongs to another set counts as not loaded yet.
    val analysis = state.benchAnalysis.takeUnless { it is HistoryStore.AnalysisState.Ready && it.value.setId != setId } ?: HistoryStore.AnalysisState.Idle
    // Because of the substitution above, an analysis already loaded for a different set also
    // triggers a load for this setId. The retry callback passed below reloads the same set.
    LaunchedEffect(setId, analysis) { if (analysis == HistoryStore.AnalysisState.Idle) onLoadBench(setId) }
    BenchAnalysisContent(analysis, { onLoadBench(setId) }, onOpenMovement, Modifier.fillMaxWidth().background(BenchAnalysisStyle.Background, RoundedCornerShape(18.dp)).padding(16.dp))
}

@Composable
private fun ResultVelocityBars(set: MeasurementSetRead) {
    // Null velocities are ignored when finding the maximum. The chart is skipped when there are no
    // velocities, when every value is null, or when the maximum is not positive, which keeps the
    // division below meaningful.
    val maximum = set.repVelocitiesMps.filterNotNull().maxOrNull() ?: return
    if (maximum <= 0.0) return
    Card(Modifier, 12.dp) {
        Text("Скорость по повторениям", color = Ink, style = body(17, FontWeight.SemiBold))
        Row(Modifier.fillMaxWidth().height(116.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            set.repVelocitiesMps.forEachIndexed { index, value -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                // Each bar is scaled against the fastest rep into 88 dp and clamped to at least 4
                // dp. For example, 0.45 m/s against a maximum of 0.60 gives 66 dp. Null reps draw
                // as a faded 4 dp stub.
                Box(Modifier.fillMaxWidth().height(((value ?: 0.0) / maximum * 88.0).coerceIn(4.0, 88.0).dp).background(if (value == null) Secondary.copy(alpha = 0.25f) else Green))
                Text("${index + 1}", Modifier.padding(top = 8.dp), color = Secondary, style = body(12))
            } }
        }
    }
}

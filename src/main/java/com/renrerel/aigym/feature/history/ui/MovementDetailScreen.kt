/*
 * Renders a scrollable detail view for one bench analysis: a fixed header with a back action, a
 * card with the tilt for the selected rep and segment, a card of recommendation title/text pairs,
 * and a collapsible measurements section. The selected rep number, the selected segment and the
 * expanded flag are local state seeded from the parameters. PhaseBar and BenchTiltSchematic write
 * back into that state through lambdas, so a change made in either one recomposes the top card.
 * All three states are keyed on analysis.setId, so when a different set arrives they return to
 * their initial values.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.R
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.BenchAnalysisRead

@Composable
fun MovementDetailScreen(
    analysis: BenchAnalysisRead,
    initialRepNumber: Int?,
    initialSegment: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remember key is setId, so a new initialRepNumber or initialSegment with the same setId
    // does not reset the selection. A null rep number is allowed, and the null branches below
    // handle a missing rep.
    var selectedRepNumber by remember(analysis.setId) { mutableStateOf(initialRepNumber) }
    var selectedSegment by remember(analysis.setId) { mutableStateOf(initialSegment) }
    // The details section starts collapsed for each set.
    var detailsExpanded by remember(analysis.setId) { mutableStateOf(false) }

    // This is re-evaluated on every recomposition from the current selectedRepNumber and may be
    // null, in which case the top card shows its fallback texts.
    val selectedRep = analysis.selectedRep(selectedRepNumber)

    // Title/text pairs: decision, non-blank summary, then stage, side and trajectory findings.
    val recommendations = buildList {
        // A null decision, null stage or side lists, or a null trajectory add nothing, so the list
        // can end up empty; that hides the recommendations card.
        analysis.decision?.let { add(it.title to it.text) }
        analysis.summaryText?.takeIf { it.isNotBlank() }?.let { add("Итог анализа" to it) }
        ((analysis.stages ?: emptyList()) + (analysis.sides ?: emptyList()) + listOfNotNull(analysis.trajectory))
            .forEach { add(it.title to it.text) }
    }

    // The header sits outside the scrolling column, so it stays in place while the content below
    // scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MovementCanvas),
    ) {
        MovementHeader(onBack)

        // verticalScroll comes before padding, so the 20dp and 18dp insets scroll with the content
        // instead of staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            WhiteCard {
                // The fallback text is shown when no rep is selected or when the tilt for the
                // selected segment is missing.
                Text(
                    text = selectedRep?.tilt(selectedSegment)?.tiltText() ?: "Наклон не измерен",
                    modifier = Modifier.fillMaxWidth(),
                    color = MovementInk,
                    textAlign = TextAlign.Center,
                    style = aiGymTypography.titleLarge.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
                )
                // The image is decorative (null contentDescription), and the negative offset pulls
                // it 10dp up toward the title.
                Image(
                    painter = painterResource(R.drawable.figma_bench_top),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = (-10).dp),
                    contentScale = ContentScale.Fit,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = segmentTitle(selectedSegment),
                        color = MovementInk,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                    )
                    // The weighted spacer takes all the free width, which pushes the rep label to
                    // the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = selectedRep?.let { "Повтор ${it.repNumber}" } ?: "Повтор не выбран",
                        color = MovementInk.copy(alpha = 0.58f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
                    )
                }
                // Picking a phase updates selectedSegment, which changes both the tilt text and
                // the segment title above on the next recomposition.
                PhaseBar(selectedSegment) { selectedSegment = it }

                // This uses the first non-null source in priority order. For example, with no
                // decision, a null summaryText and stages [A, B], it shows A's text.
                val summary = analysis.decision?.text
                    ?: analysis.summaryText
                    ?: analysis.stages?.firstOrNull()?.text
                    ?: analysis.sides?.firstOrNull()?.text
                    ?: analysis.trajectory?.text
                // When every source is null, both the divider and the summary text are left out.
                if (summary != null) {
                    HorizontalDivider()
                    Text(
                        text = summary,
                        color = MovementInk.copy(alpha = 0.82f),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
                    )
                }
            }

            if (recommendations.isNotEmpty()) {
                WhiteCard {
                    Text(
                        text = "Рекомендации",
                        color = MovementInk,
                        style = aiGymTypography.titleMedium.copy(fontSize = 18.sp),
                    )
                    // Each Pair is destructured into its title and text.
                    recommendations.forEachIndexed { index, (title, text) ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = title,
                                color = MovementInk,
                                style = aiGymTypography.titleMedium.copy(fontSize = 16.sp),
                            )
                            Text(
                                text = text,
                                color = MovementInk.copy(alpha = 0.78f),
                                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
                            )
                        }
                        // Dividers go only between entries. For example, three recommendations
                        // produce two dividers and none after the last.
                        if (index != recommendations.lastIndex) {
                            HorizontalDivider()
                        }
                    }
                }
            }

            // This is a white rounded card with 16dp padding, built inline so that its header row
            // can be clickable.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(16.dp),
            ) {
                // The whole width of the row is the tap target, and each tap flips
                // detailsExpanded.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { detailsExpanded = !detailsExpanded },
                ) {
                    Text(
                        text = "Детали измерений",
                        color = MovementInk,
                        style = aiGymTypography.titleMedium.copy(fontSize = 16.sp),
                    )
                    Spacer(Modifier.weight(1f))
                    // The glyph only reflects the current expanded state and has no click handler
                    // of its own.
                    Text(
                        text = if (detailsExpanded) "⌃" else "⌄",
                        color = MovementInk,
                    )
                }
                // The schematic is composed only while the section is expanded.
                if (detailsExpanded) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .background(BenchAnalysisStyle.Background, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                    ) {
                        // The schematic receives the current selections and their setters, so a
                        // rep or segment chosen there updates the same state that drives the tilt
                        // title and rep label in the top card.
                        BenchTiltSchematic(
                            analysis,
                            selectedRepNumber,
                            selectedSegment,
                            { selectedRepNumber = it },
                            { selectedSegment = it },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders the history section from a HistoryStore.ListState: a heading, then a loading card, an
 * error card with a retry action, or a list of workout rows. When the rows come from cache, an
 * offline banner is placed above them. The composables only read the state and forward taps
 * through the onOpen, onLoadMore and onRetry callbacks, so the store decides what happens next.
 * Every card shares the same grey background, 8 dp rounded corners and 16 dp padding.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.ExerciseSummaryRead
import com.renrerel.aigym.feature.history.HistoryCardRead
import com.renrerel.aigym.feature.history.HistoryStore

private val HistoryCard = Color(0xFFF0F0F0)
private val HistoryPurple = Color(0xFF3F2BF4)
/**
 * Base dark text colour at half opacity, used for the loading, error, offline, empty-list,
 * subtitle and summary text.
 */
private val HistorySecondary = Color(0xFF222222).copy(alpha = 0.5f)
private val PendingAmber = Color(0xFF966300)

@Composable
fun HistoryListSection(
    state: HistoryStore.ListState,
    onOpen: (HistoryCardRead) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Composables emit into this Column, so the banner, each row and the load-more action produced
    // by HistoryRows all become direct children and get the 10 dp gap between them.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "История",
            color = Color(0xFF222222),
            style = aiGymTypography.titleLarge.copy(fontSize = 20.sp),
        )
        // Idle and Loading both map to the spinner card, so nothing else is shown before the first
        // load finishes.
        when (state) {
            HistoryStore.ListState.Idle,
            HistoryStore.ListState.Loading,
            -> HistoryLoadingCard()
            HistoryStore.ListState.Error -> HistoryErrorCard(onRetry = onRetry)
            is HistoryStore.ListState.Ready -> HistoryRows(
                list = state.items,
                canLoadMore = state.next != null,
                onOpen = onOpen,
                onLoadMore = onLoadMore,
            )
            is HistoryStore.ListState.OfflineCached -> {
                // Cached data always passes canLoadMore as false, so no load-more action appears
                // offline, even though onLoadMore is still forwarded.
                OfflineBanner()
                HistoryRows(
                    list = state.items,
                    canLoadMore = false,
                    onOpen = onOpen,
                    onLoadMore = onLoadMore,
                )
            }
        }
    }
}

@Composable
private fun HistoryLoadingCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HistoryCard, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is kept at 20 dp with a 2 dp stroke so it fits inside the single-line card
        // next to its label.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = HistoryPurple, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text("Загружаем историю...", color = HistorySecondary, style = aiGymTypography.bodyMedium)
    }
}

@Composable
private fun HistoryErrorCard(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(HistoryCard, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Не удалось загрузить историю.", color = HistorySecondary, style = aiGymTypography.bodyMedium)
        HistorySecondaryAction(title = "Повторить", onClick = onRetry)
    }
}

@Composable
private fun OfflineBanner() {
    Text(
        text = "Офлайн-режим. Показаны сохранённые данные.",
        modifier = Modifier
            .fillMaxWidth()
            .background(HistoryCard, RoundedCornerShape(8.dp))
            .padding(16.dp),
        color = HistorySecondary,
        style = aiGymTypography.bodyMedium,
    )
}

@Composable
private fun HistoryRows(
    list: List<HistoryCardRead>,
    canLoadMore: Boolean,
    onOpen: (HistoryCardRead) -> Unit,
    onLoadMore: () -> Unit,
) {
    // An empty list shows the placeholder text instead of rows, and the load-more action lives
    // only in the else branch, so a Ready state with a non-null next and no items still shows no
    // load-more button.
    if (list.isEmpty()) {
        Text(
            text = "Пока нет завершённых тренировок. Первый итог появится после тренировки по программе.",
            modifier = Modifier
                .fillMaxWidth()
                .background(HistoryCard, RoundedCornerShape(8.dp))
                .padding(16.dp),
            color = HistorySecondary,
            style = aiGymTypography.bodyMedium,
        )
    } else {
        // Each row captures its own item in the click lambda, so onOpen receives the exact card
        // that was tapped.
        list.forEach { item ->
            HistoryRow(item = item, onClick = { onOpen(item) })
        }
        if (canLoadMore) {
            HistorySecondaryAction(title = "Показать ещё", onClick = onLoadMore)
        }
    }
}

@Composable
private fun HistoryRow(item: HistoryCardRead, onClick: () -> Unit) {
    // clickable comes after background and before padding, so the whole padded card, not just its
    // text, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HistoryCard, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, which pushes the summary and
        // chevron to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // With a completedAt, the formatted date becomes the 18 sp headline and the title
            // drops to a 12 sp subtitle below; without one, the title itself is the 15 sp
            // headline. historyDate also receives the title as its third argument.
            Text(
                text = if (item.completedAt == null) item.title else historyDate(item.completedAt, "d MMMM, HH:mm", item.title),
                color = Color(0xFF222222),
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = if (item.completedAt == null) 15.sp else 18.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            if (item.completedAt != null) {
                Text(
                    item.title,
                    color = HistorySecondary,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp),
                )
            }
            // Status is compared against the literal string, and only that exact value adds the
            // amber pending line.
            if (item.status == "UPLOAD_PENDING") {
                Text(
                    text = "Ожидает отправки",
                    color = PendingAmber,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                )
            }
        }
        // Only the first exercise summary is shown. For example, a setCount of 4 renders as "4
        // подх. · " followed by kg(tonnageKg) and " кг". A row with no summaries shows only the
        // chevron.
        val summary: ExerciseSummaryRead? = item.exerciseSummaries.firstOrNull()
        if (summary != null) {
            Text(
                text = "${summary.setCount} подх. · ${kg(summary.tonnageKg)} кг",
                color = HistorySecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
            )
            // The spacer is added only with a summary, so the chevron sits directly after the text
            // column otherwise.
            Spacer(Modifier.width(12.dp))
        }
        Text(
            text = "›",
            color = Color(0xFF222222).copy(alpha = 0.3f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
fun HistorySecondaryAction(title: String, onClick: () -> Unit) {
    // The fixed 44 dp height with clickable before padding keeps the whole 44 dp strip tappable,
    // while the 12 dp top padding only moves the text down.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick)
            .padding(top = 12.dp),
        color = Color(0xFF222222),
        style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    )
}

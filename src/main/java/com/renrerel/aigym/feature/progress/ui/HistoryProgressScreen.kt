/*
 * Builds the combined progress-and-history screen: a fixed toolbar on top and one scrolling column
 * below it that holds a progress card followed by the paged history list. The screen owns no data;
 * it renders the progress and history states passed in and reports taps back through callbacks.
 * Local UI state (menu open, selected period, time anchor) lives in remembered values inside
 * HistoryProgressScreen. The progress card is picked from the progress state, and the same state
 * decides, through estimatesOrNull, whether the toolbar menu offers the estimates item.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.HistoryCardRead
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.HistoryListSection
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.presentation.ProgressPeriod
import com.renrerel.aigym.feature.progress.presentation.shiftProgressAnchor

import java.time.ZonedDateTime

/**
 * Stateless apart from its remembered UI values, so the caller must supply fresh states and handle
 * every callback, including retries and paging.
 */
@Composable
public fun HistoryProgressScreen(
  progressState: ProgressStore.State,
  historyState: HistoryStore.ListState,
  onRetryProgress: () -> Unit,
  onRetryHistory: () -> Unit,
  onLoadMore: () -> Unit,
  onOpenWorkout: (HistoryCardRead) -> Unit,
  onCheck1RM: () -> Unit,
  onShowEstimates: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Tracks whether the toolbar dropdown is open; despite the name it is passed as the toolbar's
  // expanded flag, not its showEstimates flag.
  var showEstimates by remember { mutableStateOf(false) }
  var period by remember { mutableStateOf(ProgressPeriod.MONTH) }
  // Uses plain remember, so the anchor resets to the current time whenever this composable leaves
  // and re-enters composition; changing the period does not reset it.
  var anchor by remember { mutableStateOf(ZonedDateTime.now()) }
  // Null for Idle, Loading and Error, which hides the estimates menu item in those states.
  val estimates = progressState.estimatesOrNull()

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(Color.White),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    HistoryProgressToolbar(
      showEstimates = estimates != null,
      expanded = showEstimates,
      onExpandedChange = { showEstimates = it },
      onCheck1RM = onCheck1RM,
      onShowEstimates = onShowEstimates,
    )
    // weight(1f) gives this column the height left under the toolbar, so only the content scrolls
    // and the toolbar stays in place.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, top = 18.dp, end = 20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      when (progressState) {
        // Idle is drawn the same as Loading, so the card shows a spinner before any request
        // starts.
        ProgressStore.State.Idle,
        ProgressStore.State.Loading,
        -> ProgressLoadingCard()
        // Error replaces only the progress card; the history section below still renders from its
        // own state.
        ProgressStore.State.Error -> ProgressErrorCard(onRetry = onRetryProgress)
        is ProgressStore.State.Ready,
        is ProgressStore.State.OfflineCached,
        -> ProgressHeader(
          estimates = requireNotNull(estimates),
          period = period,
          anchor = anchor,
          onPeriodChange = { period = it },
          onShift = { anchor = shiftProgressAnchor(period, anchor, it) },
        )
      }
      HistoryListSection(
        state = historyState,
        onOpen = onOpenWorkout,
        onLoadMore = onLoadMore,
        onRetry = onRetryHistory,
        modifier = Modifier.padding(top = 27.dp),
      )
    }
  }
}

/**
 * showEstimates controls whether the second menu item exists, while expanded and onExpandedChange
 * let the parent own the open state.
 */
@Composable
private fun HistoryProgressToolbar(
  showEstimates: Boolean,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onCheck1RM: () -> Unit,
  onShowEstimates: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 20.dp, top = 8.dp, end = 20.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "1RM",
      color = Color.Black,
      style = aiGymTypography.headlineLarge.copy(
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.9f).sp,
      ),
    )
    // The weighted spacer pushes the overflow button to the right edge of the row.
    Spacer(Modifier.weight(1f))
    // Wrapping the button and the DropdownMenu in one Box anchors the menu to the button.
    Box {
      Box(
        modifier = Modifier
          .size(20.dp)
          .clickable { onExpandedChange(!expanded) }
          .testTag("history.progress.overflow")
          .semantics {
            role = Role.Button
            contentDescription = "Меню 1RM"
          },
        contentAlignment = Alignment.Center,
      ) {
        HistoryProgressEllipsis()
      }
      DropdownMenu(
        expanded = expanded,
        onDismissRequest = { onExpandedChange(false) },
      ) {
        // Each item closes the menu before invoking its callback, so the menu is already dismissed
        // if the callback navigates away.
        DropdownMenuItem(
          text = { Text("Сделать проверку 1ПМ") },
          onClick = {
            onExpandedChange(false)
            onCheck1RM()
          },
        )
        // Only present when estimates exist, which happens only in the Ready or OfflineCached
        // states.
        if (showEstimates) {
          DropdownMenuItem(
            text = { Text("Показать оценки 1ПМ") },
            onClick = {
              onExpandedChange(false)
              onShowEstimates()
            },
          )
        }
      }
    }
  }
}

@Composable
private fun ProgressLoadingCard() {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(ProgressSurface, RoundedCornerShape(8.dp))
      .padding(16.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ProgressPurple, strokeWidth = 2.dp)
    Text(
      text = "Загружаем прогресс...",
      color = ProgressSecondary,
      style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
    )
  }
}

/**
 * The retry row is the only interactive element; it calls onRetry and leaves the state change to
 * the caller.
 */
@Composable
private fun ProgressErrorCard(onRetry: () -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ProgressSurface, RoundedCornerShape(8.dp))
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Text(
      text = "Сервер не отдал оценки прогресса.",
      color = ProgressSecondary,
      style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
    )
    Text(
      text = "Повторить",
      modifier = Modifier
        .fillMaxWidth()
        .height(44.dp)
        .clickable(onClick = onRetry)
        .padding(top = 12.dp)
        .semantics {
          role = Role.Button
          contentDescription = "Повторить загрузку прогресса"
        },
      color = Color.Black,
      style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    )
  }
}

/**
 * Draws a 20dp outlined circle with three dots, used as the overflow button icon.
 */
@Composable
private fun HistoryProgressEllipsis() {
  Canvas(modifier = Modifier.size(20.dp)) {
    val color = Color.Black.copy(alpha = 0.58f)
    val stroke = 1.25f.dp.toPx()
    // Subtracting half the stroke keeps the outline inside the canvas; in the 20dp box with a
    // 1.25dp stroke the radius is 10 minus 0.625, giving 9.375dp.
    drawCircle(color = color, radius = size.minDimension / 2f - stroke / 2f, style = Stroke(width = stroke))
    // The dots sit at 32%, 50% and 68% of the width, which is 6.4dp, 10dp and 13.6dp in a 20dp
    // box, all on the vertical center.
    listOf(0.32f, 0.50f, 0.68f).forEach { x ->
      drawCircle(color = color, radius = 1.1f.dp.toPx(), center = Offset(size.width * x, size.height / 2f))
    }
  }
}

/**
 * Returns estimates only for the two states that carry a value; every other state maps to null.
 */
private fun ProgressStore.State.estimatesOrNull(): List<SoloVbtStrengthEstimateRead>? =
  when (this) {
    is ProgressStore.State.Ready -> value.estimates
    is ProgressStore.State.OfflineCached -> value.estimates
    else -> null
  }

/**
 * Background shared by the loading and error cards.
 */
private val ProgressSurface = Color(0xFFF0F0F0)
private val ProgressPurple = Color(0xFF3F2BF4)
/**
 * Semi-transparent black used for secondary text in both progress cards.
 */
private val ProgressSecondary = Color.Black.copy(alpha = 0.55f)

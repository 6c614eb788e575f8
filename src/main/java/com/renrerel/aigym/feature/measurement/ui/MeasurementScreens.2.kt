package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.feature.measurement.LocalMeasurementDraft
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val Ink = MeasurementVisualStyle.Ink
private val Secondary = MeasurementVisualStyle.Secondary
private val Green = MeasurementVisualStyle.Green

@Composable
fun ListScreen(
    state: MeasurementState,
    onCreate: () -> Unit, onContinue: () -> Unit, onRefresh: () -> Unit, onRetryDraft: () -> Unit,
    onLoadMore: () -> Unit,
    onDraftSelected: (LocalMeasurementDraft) -> Unit,
    onSessionSelected: (MeasurementSessionRead) -> Unit,
    presentation: MeasurementRecordingPresentation? = null
) {
    Screen {
        Title("Тренировки")
        Text("Тренировки со штангой", color = Secondary, style = body(20, FontWeight.SemiBold))
        Text("Запишите подход, посмотрите скорость и сохраните результат в тренировке.", color = Secondary, style = body(17))
        // Tells the user the list comes from cached data.
        if (state.showingCachedPresentation) Text("Сохранённые данные", color = Secondary, style = body(13))
        presentation?.interrupted?.let { InterruptedRecordingCard(it) }
        for (draft in state.localDrafts) {
            Card(Modifier.clickable { onDraftSelected(draft) }) {
                // The blocked flags take precedence over finishRequested, so a draft needing user
                // action never shows as just awaiting completion.
                Text(if (draft.bindAutomaticallyBlocked || draft.finishAutomaticallyBlocked) "Тренировка ожидает вашего действия"
                    else if (draft.finishRequested) "Тренировка ожидает завершения" else "Сохранённая тренировка", color = Ink, style = body(17, FontWeight.SemiBold))
                Text("Сохранено подходов: ${draft.clientSetIds.size}", color = Secondary, style = body(15))
                // Uses the device time zone and Russian month names, e.g. "5 марта, 14:07".
                Text("На устройстве с ${Instant.ofEpochMilli(draft.createdAtEpochMillis).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru")))}", color = Secondary, style = body(13))
            }
        }
        if (state.canContinueSelectedSession) {
            // Continue checks only loading and busy, so it stays available while a recording is
            // pending or interrupted.
            Primary("Продолжить тренировку", !state.isLoading && presentation?.isBusy != true, onContinue)
            // Unlike Continue, starting a new workout is also blocked while a recording is pending
            // or interrupted. A null presentation counts as not busy, with nothing pending or
            // interrupted.
            SecondaryButton("Новая тренировка", !state.isLoading && presentation?.isBusy != true && presentation?.pending == null && presentation?.interrupted == null, onCreate)
        } else Primary("Новая тренировка", !state.isLoading && presentation?.isBusy != true && presentation?.pending == null && presentation?.interrupted == null, onCreate)
        Error(state.error, state.isLoading, onRetryDraft)
        presentation?.pending?.let { PendingRecording(it, presentation.onRetry) }
        presentation?.message?.let { Text(it, color = Secondary, style = body(15)) }
        Loading(state.isLoading)
        // The empty-state card appears only after loading ends without an error, so it never shows
        // during a load or beside an error.
        if (state.sessions.isEmpty() && !state.isLoading && state.error == null) {
            Card {
                Text(
                    "Записей пока нет.",
                    color = Ink,
                    style = body(17, FontWeight.SemiBold),
                )
                Text(
                    "Создайте тренировку и начните запись — результаты появятся здесь.",
                    color = Secondary,
                    style = body(16),
                )
            }
        }
        for (session in state.sessions) {
            // Session taps are ignored while a load is in progress.
            Card(Modifier.clickable(enabled = !state.isLoading) { onSessionSelected(session) }) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(session.name, color = Ink, style = body(17, FontWeight.SemiBold)); Spacer(Modifier.weight(1f))
                        // Only the exact status "ACTIVE" is shown as resumable; every other
                        // status, including unknown ones, is shown as finished.
                        Text(if (session.status == "ACTIVE") "Продолжить →" else "Завершена", color = if (session.status == "ACTIVE") Green else Secondary, style = body(12, FontWeight.SemiBold))
                    }
                    Text(session.startedAt.ruDate(), color = Secondary, style = body(15))
                    Text("${session.setCount} подходов · ${session.totalReps} повторений", color = Secondary, style = body(15))
                }
            }
        }
        if (state.canLoadMore) {
            SecondaryButton("Показать ещё", !state.isLoading, onLoadMore)
        }
    }
}

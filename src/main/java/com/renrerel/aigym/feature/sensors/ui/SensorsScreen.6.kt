package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the sensor assignment screen: a heading, the candidate list or a
// searching indicator, the activation input and the confirm button.
@Composable
private fun SensorsAssignment(
    model: SensorsScreenModel.Assignment,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier,
) {
    DarkScreen(modifier, true) {
        // The kicker shows the found count, e.g. three candidates give "НАЙДЕНО 3".
        SensorsKicker(
            if (model.candidates.isEmpty()) {
                "ДАТЧИКИ · ПОИСК"
            } else {
                "ДАТЧИКИ · НАЙДЕНО ${model.candidates.size}"
            }
        )
        Text(
            text = "Назначьте\nстороны",
            modifier = Modifier.padding(top = 16.dp),
            color = SensorsDarkText,
            style = darkTitle(size = 28.sp),
        )
        Text(
            text = "Закрепите датчики на концах грифа. Выберите, какой датчик на левом конце, как атлет видит лёжа.",
            modifier = Modifier.padding(top = 12.dp),
            color = SensorsDarkMuted,
            style = darkBody(size = 15.sp),
        )
        // An empty candidate list is treated as "still searching", the same test the kicker uses,
        // so the header and body always agree on the state.
        if (model.candidates.isEmpty()) {
            // Searching state.
            Row(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .fillMaxWidth()
                    .background(SensorsDarkSurface, RoundedCornerShape(16.dp))
                    .padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SensorsGreen,
                )
                Text(
                    text = "Ищем датчики рядом с телефоном...",
                    color = SensorsDarkMuted,
                    style = darkBody(size = 14.sp),
                )
            }
        } else {
            Column(
                modifier = Modifier.padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                model.candidates.forEach { candidate ->
                    AssignmentCandidate(candidate, model, callbacks)
                }
            }
        }

        // The activation input sits outside the candidate branch, so it is shown both while
        // searching and once candidates are listed.
        ActivationInput(
            code = model.activationCode,
            isSubmitting = model.isSubmitting,
            callbacks = callbacks,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Submission needs both canSubmit and no request in flight, so repeated taps while a
        // submit is running never call onSubmit a second time; loading shows the running state on
        // the same button.
        DarkPrimary(
            text = "Подтвердить привязку",
            loading = model.isSubmitting,
            onClick = callbacks::onSubmit,
            enabled = model.canSubmit && !model.isSubmitting,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkText = Color(0xFF212325)
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.60f)
private val SensorsAmber = Color(0xFFAA7013)

/**
 * Card for one sensor candidate, with buttons to assign it as the left or right sensor.
 */
@Composable
private fun AssignmentCandidate(
    model: SensorCandidateModel,
    assignment: SensorsScreenModel.Assignment,
    callbacks: SensorsScreenCallbacks
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SensorsDarkSurface, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Corner radius is half of the 10dp size, so the dot renders as a circle.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(SensorsAmber, RoundedCornerShape(5.dp))
            )
            // Weight 1f fills the remaining width, which pushes the battery text to the right
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(model.displayName, color = SensorsDarkText, style = darkBody(16.sp, FontWeight.Medium))
                Text(model.serial, color = SensorsDarkMuted, style = mono(12.sp))
            }
            // With no battery reading, the percentage text is omitted entirely.
            model.batteryPercent?.let {
                Text("$it%", color = SensorsDarkMuted, style = mono(13.sp))
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selected state is computed from the assignment by serial. Each side is checked on
            // its own, so both buttons show selected when both serials equal this one.
            AssignmentSideButton(
                scope = this,
                label = "Это левый",
                selected = assignment.leftSerial == model.serial,
                onClick = { callbacks.onSelectLeft(model.serial) }
            )
            AssignmentSideButton(
                scope = this,
                label = "Это правый",
                selected = assignment.rightSerial == model.serial,
                onClick = { callbacks.onSelectRight(model.serial) }
            )
        }
    }
}

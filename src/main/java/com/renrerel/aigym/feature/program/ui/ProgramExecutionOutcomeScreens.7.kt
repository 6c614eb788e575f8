package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.aiGymMetric30Bold

private val OutcomeInk = Color(0xFF1F1F1F)

@Composable
private fun AssessmentMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = OutcomeInk, style = aiGymMetric30Bold)
        // Label shares the ink colour at 42% alpha, so it stays subordinate to the bold value.
        Text(label, color = OutcomeInk.copy(alpha = 0.42f), modifier = Modifier.padding(top = 4.dp), style = outcomeInter(12, FontWeight.Medium, 16))
    }
}

@Composable
private fun FooterMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = OutcomeInk.copy(alpha = 0.42f), style = outcomeInter(12, FontWeight.Normal, 16))
        Text(value, color = OutcomeInk, modifier = Modifier.padding(top = 4.dp), style = aiGymMetric30Bold)
    }
}

package com.renrerel.aigym.feature.program.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymMetric30Bold

private val OutcomeText = Color(0xFFF4F3F1)
private val OutcomeSurface = Color(0xFF16161A)
private val OutcomeAmber = Color(0xFFF2B23E)

@Composable
private fun ManualStepper(value: String, increment: Double, onChange: (String) -> Unit, valid: Boolean, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OutcomeSurface).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The buttons and the field all report through onChange as strings, so typed and
            // stepped values go through the same path.
            Text("\u2212", Modifier.clickable(enabled = enabled) { onChange(stepWeight(value, -increment)) }.padding(8.dp), color = OutcomeText, style = outcomeInter(26, FontWeight.Normal, 30))
            // Made read-only rather than disabled when enabled is false; the buttons'
            // clickable(enabled) stops stepping.
            BasicTextField(value, onChange, Modifier.weight(1f), readOnly = !enabled, textStyle = aiGymMetric30Bold.copy(color = OutcomeText, textAlign = TextAlign.Center), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            Text("+", Modifier.clickable(enabled = enabled) { onChange(stepWeight(value, increment)) }.padding(8.dp), color = OutcomeText, style = outcomeInter(26, FontWeight.Normal, 30))
        }
        // Shown only from the caller's valid flag; this composable never checks the text itself.
        if (!valid) Text("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0432\u0435\u0441 \u043e\u0442 0,01 \u0434\u043e 1000 \u043a\u0433 (\u0434\u043e 2 \u0437\u043d\u0430\u043a\u043e\u0432)", Modifier.padding(top = 8.dp), color = OutcomeAmber, style = outcomeInter(12, FontWeight.Normal, 16))
    }
}

@Composable
private fun RestRing(remaining: Int, total: Int, modifier: Modifier = Modifier) {
    Canvas(modifier.size(96.dp)) {
        val stroke = 7.8.dp.toPx()
        val inset = stroke / 2f
        drawCircle(OutcomeSurface, style = Stroke(stroke))
        // Starts at -90° (12 o'clock). The total > 0 check avoids dividing by zero. Skipping
        // remaining == 0 keeps a round cap from drawing a lone dot. Clamping keeps remaining >
        // total at one full turn. The arc is inset by half the stroke so its stroke stays inside
        // the canvas.
        if (total > 0 && remaining > 0) drawArc(OutcomeText, -90f, 360f * (remaining.toFloat() / total).coerceIn(0f, 1f), false, Offset(inset, inset), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
        drawContext.canvas.nativeCanvas.apply {
            val paint = Paint().apply { color = if (remaining == 0) 0xFF6BE39A.toInt() else 0xFFF4F3F1.toInt(); textAlign = Paint.Align.CENTER; textSize = 22.1.sp.toPx(); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
            // ascent is negative, so this centres the glyphs vertically: ascent -20, descent 5
            // gives a baseline 7.5 px below the centre.
            drawText(clock(remaining), size.width / 2, size.height / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }
}

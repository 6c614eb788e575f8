package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SensorsDark = Color.White
private val SensorsDarkText = Color(0xFF212325)
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.60f)
private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)

private val SensorsCritical = Color(0xFFBE432F)

@Composable
private fun DarkIssueScreen(
    modifier: Modifier,
    title: String,
    detail: String,
    primary: String,
    onPrimary: () -> Unit,
    onHome: () -> Unit,
) = DarkScreen(modifier) {
    SensorsKicker("ДАТЧИКИ")
    // The two equal weights split the free height, centering the dot, title and detail between the
    // kicker and the buttons. This only works because DarkScreen is called without scroll here; a
    // scrolled column has unbounded height.
    Spacer(Modifier.weight(1f))
    IssueDot()
    Text(title, color = SensorsDarkText, style = darkTitle(28.sp), modifier = Modifier.padding(top = 14.dp))
    Text(detail, color = SensorsDarkMuted, style = darkBody(15.sp), modifier = Modifier.padding(top = 14.dp))
    Spacer(Modifier.weight(1f))
    DarkPrimary(primary, false, onPrimary)
    DarkSecondary("На главный экран", onClick = onHome, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun DarkScreen(
    modifier: Modifier,
    scroll: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The keyboard inset is added only in scrolling mode, where content pushed up by it can still
    // be reached.
    val base = if (scroll) {
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
    } else {
        modifier.fillMaxSize()
    }
    Column(
        modifier = base
            .background(SensorsDark)
            .padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 40.dp),
        content = content,
    )
}

@Composable
private fun SensorsKicker(text: String) {
    Text(text, color = SensorsDarkCaption, style = mono(11.sp))
}

@Composable
private fun IssueDot() {
    // A 6dp radius is half the 12dp side, giving a circle.
    Box(Modifier.size(12.dp).background(SensorsCritical, RoundedCornerShape(6.dp)))
}

/*
 * Builds the two entry screens of the auth flow, a welcome screen and a how-it-works screen, as
 * stateless composables that only forward taps to the callbacks their caller passes in. Both route
 * functions lay their content out inside the shared ScaffoldScreen and place their buttons with
 * the same pill, outlined and text-style helpers, so all of these buttons share one height and
 * width treatment. Neither screen holds any state or decides where navigation goes.
 */
package com.renrerel.aigym.feature.auth

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymMetric24
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun WelcomeRoute(
    onStart: () -> Unit,
    onExistingAccount: () -> Unit,
) {
    ScaffoldScreen {
        // fillMaxSize is needed here: without it the column wraps its content, leaves no spare
        // height, and the weighted spacer below cannot push the buttons down.
        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.height(50.dp))
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text("Жимоскоп", style = aiGymTypography.headlineLarge)
                Text(
                    "Записывайте жим с двумя датчиками и разбирайте каждый подход.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = AiGymColors.ink,
                    style = aiGymTypography.bodyLarge,
                )
            }
            // Takes all leftover height, so the buttons sit at the bottom and the title stays 50dp
            // below the top, whatever the screen size.
            Spacer(Modifier.weight(1f))
            // The buttons carry their own 20dp side inset, so this column is left unpadded.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PrimaryButton("Начать", onStart)
                TextButton("Уже есть аккаунт", AiGymColors.accent, onExistingAccount)
            }
        }
    }
}

@Composable
fun AboutRoute(
    onBack: () -> Unit,
    onCreateAccount: () -> Unit,
    onLogin: () -> Unit,
    onDemo: () -> Unit,
) {
    ScaffoldScreen {
        Column(Modifier.fillMaxSize()) {
            // The row is 50dp tall, like the welcome screen's top spacer, so both headlines start
            // at the same height.
            Row(
                Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back chevron pointing left
                Canvas(
                    Modifier.size(44.dp).semantics { contentDescription = "Назад" }.clickable(onClick = onBack),
                ) {
                    // The chevron spans 0.5dp to 9.5dp horizontally and 8dp above and below the
                    // vertical center, giving a 9dp by 16dp glyph at the box's left edge. With the
                    // 1.5dp round caps it still fits inside the 44dp box.
                    val left = 0.5f.dp.toPx()
                    val right = 9.5f.dp.toPx()
                    val center = size.height / 2f
                    val arm = 8.dp.toPx()
                    val stroke = 1.5f.dp.toPx()
                    // Two strokes meet at (left, center): the upper arm runs from the top right to
                    // the tip, and the lower arm runs from the tip to the bottom right.
                    drawLine(Color.Black, Offset(right, center - arm), Offset(left, center), stroke, StrokeCap.Round)
                    drawLine(Color.Black, Offset(left, center), Offset(right, center + arm), stroke, StrokeCap.Round)
                }
            }
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text("Как это работает", style = aiGymTypography.headlineLarge)
                Spacer(Modifier.height(20.dp))
                Step("1", "Два датчика", "Подключите оба датчика в приложении перед подходом.")
                Spacer(Modifier.height(10.dp))
                Step("2", "Подход", "Выполните жим. Приложение записывает подход с двух датчиков.")
                Spacer(Modifier.height(10.dp))
                Step("3", "Разбор и история", "После подхода откройте разбор. Все записи остаются в истории.")
                Text(
                    "Записывать подходы можно сразу, без программы и цели.",
                    modifier = Modifier.padding(top = 16.dp),
                    color = AiGymColors.secondary,
                    style = aiGymTypography.bodyMedium,
                )
            }
            Spacer(Modifier.weight(1f))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PrimaryButton("Создать аккаунт", onCreateAccount)
                SecondaryButton("Войти", onLogin)
                TextButton("Посмотреть демо", AiGymColors.accent, onDemo)
            }
        }
    }
}

@Composable
private fun ScaffoldScreen(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(AiGymColors.white).padding(horizontal = 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize().padding(bottom = 6.dp)) { content() }
    }
}

@Composable
private fun Step(number: String, title: String, text: String) {
    // The card height is fixed, so the title and text must fit in 98 - 2×16 = 66dp. Any longer
    // text is cut off instead of growing the card.
    Row(
        Modifier
            .fillMaxWidth()
            .height(98.dp)
            .background(AiGymColors.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 24dp-wide slot keeps the titles of all three cards aligned, whatever the width
        // of each digit.
        Text(number, Modifier.size(24.dp, 48.dp), style = aiGymMetric24)
        Column {
            Text(title, style = aiGymTypography.titleMedium)
            Text(text, Modifier.padding(top = 4.dp), color = AiGymColors.secondary, style = aiGymTypography.bodyMedium)
        }
    }
}

@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit) {
    // The padding comes after the size, so the slot spans the full width while the button surface
    // is inset 20dp on each side.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 20.dp),
        shape = RoundedCornerShape(25.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AiGymColors.ink, contentColor = Color.White),
    ) {
        Text(label, style = aiGymTypography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold))
    }
}

@Composable
private fun SecondaryButton(label: String, onClick: () -> Unit) {
    // A plain Button with a transparent container and a 2dp black border gives an outlined look
    // that matches the primary button's size and shape.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 20.dp),
        shape = RoundedCornerShape(25.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.Black),
        border = BorderStroke(2.dp, Color.Black),
    ) {
        Text(label, style = aiGymTypography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold))
    }
}

@Composable
private fun TextButton(label: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier.height(44.dp)) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().then(modifier),
        colors = ButtonDefaults.textButtonColors(contentColor = color),
    ) {
        Text(label, style = aiGymTypography.bodyLarge.copy(fontWeight = FontWeight.Medium))
    }
}

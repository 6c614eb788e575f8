/*
 * Renders a profile menu as a heading and two rounded cards of tappable rows, and sends each tap
 * to one of six callbacks the caller supplies. SettingsScreen lays out the cards. SettingsRow
 * gives each row a test tag and button semantics. SettingsDivider draws the thin line between
 * rows, and ChevronRightIcon draws the arrow at the end of each row. The screen holds no state;
 * what a tap does is left to the callbacks.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun SettingsScreen(
    onOpenPersonalData: () -> Unit,
    onOpenAccess: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenTraining: () -> Unit,
    onOpenSensors: () -> Unit,
    onOpenEquipment: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer padding insets both cards by 20dp on each side. Because of fillMaxSize, the Column
    // fills the screen, so the trailing weighted Spacer has space to take.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AiGymColors.white)
            .padding(horizontal = 20.dp)
            .padding(bottom = 40.dp),
    ) {
        Text(
            text = "Профиль",
            modifier = Modifier.padding(top = 16.dp),
            color = Color.Black,
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold),
        )

        // Order matters in this modifier chain. The top padding comes before the background, so
        // the 20dp gap sits outside the card. The vertical padding comes after it, so its 9dp sits
        // inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .background(AiGymColors.card, RoundedCornerShape(10.dp))
                .padding(vertical = 9.dp),
        ) {
            // The first card holds account rows: personal data, subscription and privacy. Each
            // row's tag is the one UI tests look up.
            SettingsRow(
                title = "Личные данные",
                onClick = onOpenPersonalData,
                testTag = "settings.open_personal_data",
            )
            SettingsDivider()
            SettingsRow(
                title = "Подписка",
                onClick = onOpenAccess,
                testTag = "settings.open_access",
            )
            SettingsDivider()
            SettingsRow(
                title = "Политика конфиденциальности",
                onClick = onOpenPrivacy,
                testTag = "settings.open_privacy",
            )
        }

        // The second card holds training, sensor and equipment rows and uses the same modifier
        // chain as the first.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .background(AiGymColors.card, RoundedCornerShape(10.dp))
                .padding(vertical = 9.dp),
        ) {
            SettingsRow(
                title = "Тренировка",
                onClick = onOpenTraining,
                testTag = "settings.open_training",
            )
            SettingsDivider()
            SettingsRow(
                title = "Датчики",
                onClick = onOpenSensors,
                testTag = "settings.open_sensors",
            )
            SettingsDivider()
            SettingsRow(
                title = "Оборудование",
                onClick = onOpenEquipment,
                testTag = "settings.open_equipment",
            )
        }

        // The weighted Spacer takes whatever height the cards leave. This keeps the content at the
        // top.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun SettingsRow(
    title: String,
    onClick: () -> Unit,
    testTag: String,
) {
    // clickable is applied before the horizontal padding. As a result, the whole 37dp-high row,
    // including its 20dp side insets, responds to taps, while only the content is inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(37.dp)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                // The Button role and the title as the description let accessibility services and
                // tests treat the row as one named control.
                role = Role.Button
                contentDescription = title
            }
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = Color.Black.copy(alpha = 0.82f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal),
        )
        // The weighted Spacer pushes the chevron to the row's trailing edge whatever the title's
        // length.
        Spacer(Modifier.weight(1f))
        ChevronRightIcon()
    }
}

@Composable
private fun SettingsDivider() {
    // The padding comes before fillMaxWidth and background, so the 1dp line is inset 20dp on each
    // side. It then lines up with the row text instead of spanning the card edge to edge.
    Spacer(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.Black.copy(alpha = 0.08f)),
    )
}

@Composable
private fun ChevronRightIcon() {
    // Both strokes are placed as fractions of the canvas, so the arrow scales with the size. On
    // the 13dp canvas, the tip is at about (8.6dp, 6.5dp), and the arms reach back to x ≈ 4.4dp at
    // y ≈ 2.6dp and y ≈ 10.4dp.
    Canvas(modifier = Modifier.size(13.dp)) {
        val stroke = 1.4.dp.toPx()
        drawLine(
            color = Color.Black.copy(alpha = 0.12f),
            start = Offset(size.width * 0.34f, size.height * 0.2f),
            end = Offset(size.width * 0.66f, size.height / 2f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The second stroke starts at the first stroke's end point. Their round caps overlap there
        // and form a smooth tip.
        drawLine(
            color = Color.Black.copy(alpha = 0.12f),
            start = Offset(size.width * 0.66f, size.height / 2f),
            end = Offset(size.width * 0.34f, size.height * 0.8f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

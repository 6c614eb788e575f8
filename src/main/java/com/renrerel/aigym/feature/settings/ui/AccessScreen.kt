/*
 * Renders a static "Access" screen that shows the user's current access level and explains that
 * the app can be used without paying. The screen is a top-to-bottom column with a header, a status
 * card, a description and a bottom "Done" button. It holds no state: the status text is fixed, and
 * the only input is onClose. Both the back chevron and the Done button call onClose, so the caller
 * decides what closing means.
 */
package com.renrerel.aigym.feature.settings.ui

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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * These colours are private to this file; AccessInk is shared by the header title, both card texts
 * and the drawn chevron, so changing it recolours all of them together.
 */
private val AccessInk = Color(0xFF222325)
private val AccessSecondary = Color(0xFF8A8A8A)

/** Экран «Доступ». */
@Composable
fun AccessScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize gives the column a bounded height, which the weighted Spacer further down needs
    // in order to push the Done button to the bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AiGymColors.white)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Заголовок.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Tapping the chevron does the same thing as the Done button: both call onClose.
            BackChevron(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onClose)
                    .semantics {
                        // The chevron is a bare Canvas with no text, so this role and description
                        // are what accessibility services announce for it.
                        role = Role.Button
                        contentDescription = "Назад"
                    },
            )
            // The title is aligned to the centre of the Box itself, so it stays horizontally
            // centred however wide the chevron is.
            Text(
                text = "Доступ",
                color = AccessInk,
                textAlign = TextAlign.Center,
                style = aiGymTypography.titleMedium.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.align(Alignment.Center),
            )
            // This spacer matches the chevron's 18dp size on the opposite edge; because Box stacks
            // its children, it does not shift the title.
            Spacer(
                Modifier
                    .align(Alignment.CenterEnd)
                    .size(18.dp),
            )
        }

        // Карточка «Текущий доступ».
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 9.dp)
                .height(37.dp)
                .background(AiGymColors.card, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "Текущий доступ",
                color = AccessInk,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )
            // A weight of 1f takes up the row's free width, which pushes the status value to the
            // right edge of the card.
            Spacer(Modifier.weight(1f))
            // The status value is a fixed string and is not read from any subscription state.
            Text(
                text = "Без подписки",
                color = AccessInk,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Описание.
        Text(
            text = "Пользоваться приложением можно без подписки и покупок." +
                " Ничего оплачивать не нужно.",
            color = AccessSecondary,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 12.dp),
        )

        // This spacer takes all remaining column height, so the description stays at the top and
        // the Done button sits at the bottom.
        Spacer(Modifier.weight(1f))

        // Кнопка «Готово».
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(Color.Black, RoundedCornerShape(25.dp))
                .clickable(onClick = onClose)
                .testTag("access.done")
                .semantics {
                    // The Done button is also tagged "access.done", so UI tests can find it by tag
                    // rather than by its label text.
                    role = Role.Button
                    contentDescription = "Готово"
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Готово",
                color = Color.White,
                style = aiGymTypography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        // Leaves a 6dp gap between the button and the bottom edge of the column.
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Draws a left-pointing chevron from two lines that meet at one shared point.
 */
@Composable
private fun BackChevron(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(18.dp)) {
        // The stroke width is converted from dp to pixels using the screen density; for example,
        // at density 2 it is 3px.
        val stroke = 1.5.dp.toPx()
        // At 18px square, this line runs from (11.16, 3.6) to the tip at (6.12, 9), and the next
        // line runs from that tip down to (11.16, 14.4); round caps smooth the joined ends.
        drawLine(AccessInk, Offset(size.width * 0.62f, size.height * 0.20f), Offset(size.width * 0.34f, size.height * 0.50f), stroke, cap = StrokeCap.Round)
        drawLine(AccessInk, Offset(size.width * 0.34f, size.height * 0.50f), Offset(size.width * 0.62f, size.height * 0.80f), stroke, cap = StrokeCap.Round)
    }
}

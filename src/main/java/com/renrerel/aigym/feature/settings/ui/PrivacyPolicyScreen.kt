/*
 * Renders a full-screen, dark privacy-policy page that scrolls: a summary card first, then one
 * captioned paragraph per clause, with the navigation header drawn over the content. The text
 * comes from the private summary and clauses values at the end of the file, and PrivacyCaption
 * styles each clause title. Closing is left to the caller's onClose, which both the system back
 * gesture and the header invoke.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Экран «Политика конфиденциальности». Простыми фразами на русском перечисляет,
 * что приложение хранит (почта для входа и данные тренировок), где хранит (на
 * сервере и самом устройстве), что за пользователем не следит и не передаёт данные
 * третьим лицам, и как удалить аккаунт.
 */
@Composable
fun PrivacyPolicyScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sends system back to the same onClose the header gets, so both ways out act alike while this
    // screen is in composition.
    BackHandler(onBack = onClose)
    // A Box stacks its children, so the header, declared after the Column, is drawn on top of the
    // scrolling content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SettingsDark.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the 77dp top inset belongs to the scrolled
        // content and moves away with it instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 22.dp,
                    top = 77.dp,
                    end = 22.dp,
                    bottom = 20.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Краткая суть — в карточке, остальные пункты идут ниже.
            SettingsCard {
                Text(
                    text = summary,
                    color = SettingsDark.text,
                    style = aiGymTypography.bodyLarge,
                )
            }
            // Each Pair is split into caption and body, and list order is display order; clauses
            // are 20dp apart from the outer spacing, and each caption sits 6dp above its body.
            clauses.forEach { (caption, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    PrivacyCaption(caption)
                    // Starts from bodyLarge but forces the default font family, 15sp size, normal
                    // weight and 19sp line height for clause bodies.
                    Text(
                        text = body,
                        color = SettingsDark.text,
                        style = aiGymTypography.bodyLarge.copy(
                            fontFamily = FontFamily.Default,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 19.sp,
                        ),
                    )
                }
            }
        }

        // Passed positionally, so argument order must match the header's parameters; onClose is
        // shared with the BackHandler above.
        SettingsNavigationHeader(
            "Политика конфиденциальности",
            onClose,
            false,
            false,
            FontWeight.SemiBold,
        )
    }
}

/** Заголовок пункта: моноширинный 10sp капсом, приглушённый. */
@Composable
private fun PrivacyCaption(text: String) {
    // Kotlin's uppercase() does not depend on locale, so the Cyrillic captions can stay in
    // sentence case in clauses and be capitalized only here.
    Text(
        text = text.uppercase(),
        color = SettingsDark.caption,
        style = aiGymTypography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.9.sp,
            lineHeight = 12.sp,
        ),
    )
}

private val summary =
    "Коротко: приложение хранит вашу почту и данные ваших тренировок, чтобы их вам же и показывать. Больше ни для чего."

/**
 * Each entry is a caption-to-body Pair. Every joined fragment ends with a space so the sentences
 * don't run together, and a new Pair is rendered with no other change.
 */
private val clauses = listOf(
    "Что собирается" to
        "Адрес электронной почты — чтобы войти в аккаунт. " +
        "Данные тренировок: упражнение, вес, скорость и траектория штанги, время подхода. " +
        "Сырые показания датчиков движения, из которых эти величины считаются.",
    "Зачем" to
        "Только чтобы показать разбор подхода, вести историю и предлагать следующий вес. " +
        "Данные не используются для рекламы и не передаются третьим лицам.",
    "Где хранится" to
        "На сервере приложения и на самом устройстве. " +
        "Записанные подходы сначала сохраняются локально и выгружаются на сервер, когда есть сеть.",
    "Отслеживания нет" to
        "Приложение не следит за вами в других приложениях и на сайтах, " +
        "не использует рекламные идентификаторы и не подключает сторонние рекламные библиотеки.",
    "Как удалить" to
        "В настройках есть «Удалить аккаунт». Удаление стирает аккаунт, " +
        "всю историю тренировок, разборы и сырые записи датчиков без возможности восстановления.",
)

package com.renrerel.aigym

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrerel.aigym.stubs.AndroidKeyStoreProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() = AndroidKeyStoreProvider.install()
        })
        .around(compose)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstStartShowsWelcomeAndDemoReachesSummaryWithThreeTabs() {
        waitForText("Жимоскоп")
        compose.onNodeWithText("Уже есть аккаунт").assertExists()
        compose.onNodeWithText("Начать").performClick()
        compose.onNodeWithText("Посмотреть демо").performClick()

        // The demo account resolves its athlete and the bundled dashboard onto the Summary tab.
        waitForText("Начать тренировку")
        compose.onNodeWithText("Программа · Сила").assertExists()

        compose.onNodeWithContentDescription("Календарь").performClick()
        waitForText("Прогресс 1RM")
        compose.onNodeWithContentDescription("Профиль").performClick()
        waitForText("Личные данные")
        compose.onNodeWithContentDescription("Сводка").performClick()
        waitForText("Начать тренировку")
    }
}

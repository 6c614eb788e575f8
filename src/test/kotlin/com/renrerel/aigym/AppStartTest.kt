package com.renrerel.aigym

import org.junit.Test

class AppStartTest : AppJobTest() {
    @Test
    fun firstStartShowsWelcomeAndDemoReachesSummaryWithThreeTabs() {
        waitForText("Жимоскоп")
        waitForText("Уже есть аккаунт")
        enterDemo()
        // The demo account resolves its athlete and the bundled dashboard onto the Summary tab.
        waitForText("Программа · Сила")

        tapDescription("Календарь")
        waitForText("Прогресс 1RM")
        tapDescription("Профиль")
        waitForText("Личные данные")
        tapDescription("Сводка")
        waitForText("Начать тренировку")
    }
}

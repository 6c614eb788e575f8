/*
 * Enters demo mode by two UI routes and checks that the dashboard texts appear. The first test
 * also recreates the activity to show the demo session comes back without entering it again.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.AppJobTest
import org.junit.Test

class DemoEntryJobsTest : AppJobTest() {
    @Test
    fun demoFromAboutScreenShowsDashboardAndSurvivesRestart() {
        enterDemo()
        waitForText("Программа · Сила")

        // Recreation rebuilds the screen, so both dashboard texts must reappear on their own.
        compose.activityRule.scenario.recreate()
        waitForText("Начать тренировку")
        waitForText("Программа · Сила")
    }

    @Test
    fun demoFromLoginMenuShowsDashboard() {
        tap("Уже есть аккаунт")
        tapDescription("Другие варианты")
        tap("Демо")
        waitForText("Начать тренировку")
        waitForText("Программа · Сила")
    }
}

/*
 * Drives the demo account's profile screens through the shared AppJobTest helpers. Each test opens
 * the profile, acts by tapping and typing, and then waits for the texts that prove the result.
 * Some toggles change only their colour, so sheetPixelAt draws the latest dialog into a bitmap,
 * and the test waits for one pixel to change. The native graphics mode lets view.draw paint real
 * pixels for that check.
 */
package com.renrerel.aigym.feature.settings

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.renrerel.aigym.AppJobTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest : AppJobTest() {
    /**
     * Every test starts here, and it waits for the "Личные данные" row so the profile has loaded
     * before the first tap.
     */
    private fun openProfile() {
        enterDemo()
        tapDescription("Профиль")
        waitForText("Личные данные")
    }

    private fun waitGone(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    /** The colour the drawn sheet shows just inside the left edge of the row with [text]. */
    private fun sheetPixelAt(text: String): Int {
        // The scroll runs inside runCatching because it fails for a node outside a scrollable
        // container, and the pixel is read either way.
        val node = waitForText(text).also { runCatching { it.performScrollTo() } }
        compose.waitForIdle()
        val bounds = node.fetchSemanticsNode().boundsInWindow
        // The most recent dialog's window is drawn, not the activity's, so the row's window bounds
        // match this bitmap.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples 3 px right of the row's left edge at its vertical centre: a row with left 16 and
        // centre y 240.6 is read at (19, 240).
        return bitmap.getPixel(bounds.left.toInt() + 3, bounds.center.y.toInt())
    }

    @Test
    fun personalDataIsEditedAndSaved() {
        openProfile()
        tap("Личные данные")
        tap("Изменить")
        // The first three editable fields are taken as name, height and weight, as the texts
        // checked after saving show.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Иван")
        fields[1].performTextReplacement("180")
        fields[2].performTextReplacement("82")
        tap("Сохранить")

        waitForText("Изменить")
        waitForText("Иван")
        waitForText("180 см")
        waitForText("82 кг")
    }

    @Test
    fun equipmentEditorSavesBarAndPlates() {
        openProfile()
        tapDescription("Оборудование")
        waitForText("Штанга и блины")
        tap("+")
        // The bar's weight field takes focus as its dialog opens, so the keypad shows.
        tap("20,5")
        waitForText("Вес, кг")
        compose.onNode(hasSetTextAction()).assertIsFocused()
        tap("Отмена")
        waitGone("Вес, кг")
        // Tapping a plate switches it: after reopening, the 10 кг row shows "Нет", while the
        // untouched 20 кг row still shows "Есть" and the cancelled bar dialog left 20,5.
        tap("10 кг")
        tap("Сохранить набор")
        waitGone("Штанга и блины")

        tapDescription("Оборудование")
        waitForText("Штанга и блины")
        waitForText("20,5")
        compose.onNode(hasText("10 кг") and hasText("Нет")).assertExists()
        compose.onNode(hasText("20 кг") and hasText("Есть")).assertExists()
    }

    @Test
    fun trainingSettingsSignalsSpacingAndSensorPosition() {
        openProfile()
        tapDescription("Тренировка")
        waitForText("СИГНАЛЫ ВО ВРЕМЯ ПОДХОДА")
        // A signal's state shows only in its colour, so every tap is checked by the row's pixel
        // differing from the one read before it.
        for (signal in listOf("Голос", "Вибрация", "Звук")) {
            val before = sheetPixelAt(signal)
            tap(signal)
            compose.waitUntil(10_000) { sheetPixelAt(signal) != before }
        }

        val inside = sheetPixelAt("Внутри рук")
        tap("Внутри рук")
        waitForText("Влияет только на расчёт перекоса грифа")
        compose.waitUntil(10_000) { sheetPixelAt("Внутри рук") != inside }

        tap("Настроить размещение датчиков")
        waitForText("Укажите, где закреплены датчики относительно рук.")
        val outside = sheetPixelAt("Снаружи рук")
        tap("Снаружи рук")
        compose.waitUntil(10_000) { sheetPixelAt("Снаружи рук") != outside }
        tap("Готово")
        waitGone("Укажите, где закреплены датчики относительно рук.")
    }

    @Test
    fun privacyPolicyAndAccessOpenAndClose() {
        openProfile()
        tapDescription("Политика конфиденциальности")
        waitForText("ОТСЛЕЖИВАНИЯ НЕТ")
        tap("Готово")
        waitGone("ОТСЛЕЖИВАНИЯ НЕТ")

        // The subscription sheet closes back to the profile, which shows as the Личные данные row
        // again.
        tapDescription("Подписка")
        waitForText("Без подписки")
        tap("Готово")
        waitForText("Личные данные")
    }

    @Test
    fun goalIsChosenAndConfirmed() {
        openProfile()
        tapDescription("Тренировка")
        tap("Цель")
        waitForText("Цель тренировок")
        // The goal option is found by test tag, and Сменить confirms the change after Сохранить.
        compose.onNode(hasTestTag("goal.option.HYPERTROPHY")).performClick()
        tap("Сохранить")
        tap("Сменить")
        waitGone("Цель тренировок")

        tapDescription("Сводка")
        waitForText("Активной программы нет")
        waitForText("Пройти калибровку")
    }

    @Test
    fun deleteIsRefusedInDemoAndLogoutReturnsToLogin() {
        openProfile()
        tap("Личные данные")
        tap("Удалить аккаунт")
        tap("Удалить")
        waitForText("Удаление недоступно в демонстрационном режиме.")
        tap("Понятно")

        tap("Выйти из аккаунта")
        tap("Выйти")
        waitForText("Введите данные")
        // Zero matching nodes proves that no profile row is left in the tree after returning to
        // login.
        assertEquals(0, compose.onAllNodes(hasText("Личные данные")).fetchSemanticsNodes().size)
    }
}

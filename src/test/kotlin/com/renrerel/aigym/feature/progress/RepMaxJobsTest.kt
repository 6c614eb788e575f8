/*
 * Runs a rep-max check end to end in real mode. It sets the weight, records an attempt with the
 * simulated sensors, corrects the detected reps, confirms and sees the new record. It then starts
 * a second attempt from the confirmed one and cancels it. After each outcome it checks the stub
 * backend's athlete record as well, and any failure calls dump("failed") before rethrowing.
 */
package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.feature.program.RealTrainingSteps
import org.junit.Test

class RepMaxJobsTest : RealTrainingSteps() {
    @Test
    fun repMaxCheckConfirmsARecordThenDiscardsASecondAttempt() = try {
        readyToTrain()
        tap("Календарь")
        press("Прогресс 1RM")
        tapDescription("Меню 1RM")
        press("Сделать проверку 1ПМ")
        see("До 5 повторений в подходе")
        tapDescription("Изменить вес")
        type("solo.weight.input", "60")
        press("Готово")
        see("60", substring = true)
        recordAttempt(4, speedMps = 0.4)
        see("Датчики зафиксировали 4 повторения. Укажите фактическое число.", timeoutMillis = 20_000)
        // Three is chosen over the four the sensors detected, and the confirmed count is the one
        // the estimate below uses.
        tapDescription("3 повторений")
        press("Подтверждаю, что подход был выполнен близко к пределу (запас 0–1 повтор)")
        press("Подтвердить 3 повтора")
        // Epley: 60 kg × (1 + 3/30) = 66 kg, the first record.
        see("Новый рекорд", timeoutMillis = 20_000)
        see("66", substring = true)
        press("К прогрессу")
        see("66 кг", substring = true)
        // The backend holds exactly one estimate, and its display value truncates to 66.
        check(athlete().estimates.single().displayKg.toInt() == 66)

        tapDescription("Меню 1RM")
        press("Сделать проверку 1ПМ")
        // The route reopens on the last finalized capture, the confirmed attempt; a new one starts from it.
        see("Попытка уже подтверждена. Обновите прогресс.")
        press("Новая попытка")
        see("До 5 повторений в подходе")
        recordAttempt(2, speedMps = 0.5)
        see("Датчики зафиксировали 2 повторения. Укажите фактическое число.", timeoutMillis = 20_000)
        press("Отмена")
        see("Попытка отменена.")
        // The cancelled attempt stays in the athlete's attempts with status DISCARDED.
        check(athlete().attempts.last().status == "DISCARDED")
    } catch (e: Throwable) {
        dump("failed")
        throw e
    }

    /** The open attempt wakes the bound pair and its streams; then [reps] on the bar and "Завершить подход". */
    private fun recordAttempt(reps: Int, speedMps: Double) {
        // Polls every 200 ms, for up to 15 s, for both sensors to connect, then waits a fixed 6 s
        // before starting the recording.
        val end = System.currentTimeMillis() + 15_000
        while (!(sensors.left.connected && sensors.right.connected) && System.currentTimeMillis() < end) idleFor(200)
        idleFor(6_000)
        press("Начать запись")
        see("Завершить подход", timeoutMillis = 20_000)
        sensors.startReps(reps, speedMps = speedMps)
        // The simulated reps run until sensors.moving clears; the 1.5 s idle comes before the set
        // is finished.
        compose.waitUntil(30_000) { !sensors.moving }
        idleFor(1_500)
        press("Завершить подход")
    }
}

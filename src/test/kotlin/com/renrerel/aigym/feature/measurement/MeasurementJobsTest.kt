package com.renrerel.aigym.feature.measurement

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasText
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

class MeasurementJobsTest : RealSetSteps() {
    @Test
    fun recordsASetWithTheLiveDashboardAndFinishesTheWorkout() {
        readyToTrain()

        startWorkoutSet()

        // Three reps, each 10 % slower than the first: the dashboard counts them and shows the loss.
        lift(3)
        see("3")
        see("Усталость")
        assertTrue(compose.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes().isNotEmpty())

        // Stopped and uploaded: the result with the server's analysis.
        tap("Завершить подход")
        streamUntil("Результат подхода 1")
        see("Повторений: 3", substring = true)
        tap("Анализ подхода")
        see("АНАЛИЗ ПО ФАЗАМ")
        see("Скорость повторов")
        pressBack()
        see("Рекомендуемый вес")

        finishWorkout()
        see("187.5 кг")
        see("История подходов")
        assertTrue(backend.edit { users.single().athlete.measurements.single().finishedAt != null })
    }

    @Test
    fun quickSetGivesSpokenCountToneVibrationAndTheQuickAnalysis() {
        readyToTrain()
        // The phone has a Russian voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"))
        tap("Быстрый подход")
        streamUntil("L и R подключены")
        idleFor(3_000)
        tap("Начать запись подхода")
        streamUntil("Завершить подход")
        // The speech engine finishes its start-up.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)

        lift(3)
        see("3")
        assertEquals(listOf("1", "2", "3"), shadowOf(engine).spokenTextList)
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertEquals(40L, shadowOf(vibrator).milliseconds)

        // Uploaded: the quick analysis with the velocity of each rep and the 1RM estimate.
        tap("Завершить подход")
        streamUntil("ПОДХОД ЗАПИСАН")
        see("60.0 кг · 3 повт.")
        see("СКОРОСТЬ ПО ПОВТОРЕНИЯМ")
        see("Повтор 3")
        see("Оценка 1ПМ")
    }

    @Test
    fun offlineWorkoutIsKeptAsADraftAndSyncedWhenTheServerIsBack() {
        readyToTrain()
        backend.stop()

        // The server is unreachable: the new workout is kept on the phone and the set is recorded offline.
        tap("Начать тренировку")
        streamTap("Новая тренировка")
        streamTap("Жим лёжа")
        streamUntil("Подключён", count = 2)
        tap("Выбор веса")
        idleFor(3_000)
        streamTap("Начать подход")
        streamUntil("Офлайн")
        lift(2)
        tap("Завершить подход")
        streamUntil("Начать подход")
        streamTap("Завершить тренировку")
        pressBack()
        streamUntil("Тренировка ожидает завершения")
        see("Сохранено подходов: 1")

        // The server is back and the phone's network validated again: the outbox creates the
        // workout, uploads the set and finishes it.
        backend.start()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val network = connectivity.activeNetwork ?: ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        streamUntil("Жим лёжа · Тренировка завершена")
        see("60.0 кг × 2")
        assertEquals(1, backend.edit { sets.size })
        assertTrue(backend.edit { users.single().athlete.measurements.single().finishedAt != null })
    }
}

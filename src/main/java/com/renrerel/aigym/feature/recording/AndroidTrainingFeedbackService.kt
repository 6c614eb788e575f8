/*
 * Turns training feedback directives into speech, beeps and vibration, each gated by a signal
 * preference. present drops a directive equal to the previous one, then dispatches to speak, tone
 * and vibrate. The speech engine and tone generator are created lazily. prepare starts the engine
 * early, reset clears the repeat guard, and shutdown releases both.
 */
package com.renrerel.aigym.feature.recording

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import com.renrerel.aigym.feature.settings.data.SignalPreferences
import java.util.Locale

class AndroidTrainingFeedbackService(context: Context) : TrainingFeedbackPresenter {
    private val appContext = context.applicationContext
    /**
     * Set by the engine's init callback; until it is true, speak silently drops every phrase.
     */
    private var speechReady = false
    private var lastDirective: TrainingFeedbackDirective? = null

    private val speech: TextToSpeech by lazy {
        TextToSpeech(appContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Voice is ready only after a successful init and a setLanguage result of
                // LANG_AVAILABLE or better for the Russian locale.
                speechReady = speech.setLanguage(Locale.forLanguageTag("ru-RU")) >= TextToSpeech.LANG_AVAILABLE
            }
        }
    }
    private val tones: ToneGenerator? by lazy {
        // If construction throws, the value is null and tone returns early; 80 is the volume on
        // the notification stream.
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
    }

    override fun prepare(preferences: SignalPreferences) {
        // Reading the property only forces lazy creation, giving the engine time to initialize
        // before the first directive.
        if (preferences.voice) speech
    }

    override fun reset() {
        // Lets an equal directive, such as the same rep count in a new set, be presented again.
        lastDirective = null
    }

    override fun present(directive: TrainingFeedbackDirective, preferences: SignalPreferences) {
        // Data-class equality: RepCompleted(3) twice presents once, while RepCompleted(4) after it
        // passes.
        if (directive == lastDirective) return
        lastDirective = directive
        if (preferences.voice) speak(directive)
        if (preferences.sound) tone(directive)
        if (preferences.haptics) vibrate(directive)
    }

    fun shutdown() {
        runCatching { speech.shutdown() }
        tones?.release()
    }

    private fun speak(directive: TrainingFeedbackDirective) {
        val text = spokenText(directive) ?: return
        if (!speechReady) return
        speech.setSpeechRate(if (directive is TrainingFeedbackDirective.RepCompleted) 1.25f else 1.0f)
        // QUEUE_FLUSH cuts off any phrase still playing, so the newest directive is heard without
        // a backlog.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "aigym-feedback")
    }

    private fun tone(directive: TrainingFeedbackDirective) {
        val generator = tones ?: return
        when (directive) {
            is TrainingFeedbackDirective.RepCompleted ->
                generator.startTone(ToneGenerator.TONE_PROP_BEEP, 80)

            TrainingFeedbackDirective.Stop,
            TrainingFeedbackDirective.StopVelocityLoss ->
                generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 220)

            TrainingFeedbackDirective.ContinueSet ->
                generator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
        }
    }

    private fun vibrate(directive: TrainingFeedbackDirective) {
        val vibrator = vibrator() ?: return
        if (!vibrator.hasVibrator()) return
        val effect = when (directive) {
            is TrainingFeedbackDirective.RepCompleted ->
                VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)

            TrainingFeedbackDirective.Stop,
            TrainingFeedbackDirective.StopVelocityLoss ->
                VibrationEffect.createWaveform(longArrayOf(0, 120, 80, 120), -1)

            TrainingFeedbackDirective.ContinueSet ->
                VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        // Keeps a failing vibrate call, such as a missing permission, from escaping present.
        runCatching { vibrator.vibrate(effect) }
    }

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    companion object {
        /**
         * Pure mapping kept out of the instance; adding a directive type needs a branch in this
         * when.
         */
        fun spokenText(directive: TrainingFeedbackDirective): String? =
            when (directive) {
                is TrainingFeedbackDirective.RepCompleted -> directive.count.toString()
                TrainingFeedbackDirective.Stop -> "Стоп, положите штангу"
                TrainingFeedbackDirective.StopVelocityLoss -> "Скорость упала. Хватит"
                TrainingFeedbackDirective.ContinueSet -> "Продолжайте"
            }
    }
}

/*
 * Hosts the app's Compose UI: it builds one AppComposition per activity creation, draws edge to
 * edge behind transparent system bars, and passes the composition to the navigation graph.
 * Lifecycle callbacks tie the composition to the activity: resume notifies it and starts a
 * periodic observability flush, pause stops that flush, and destroy closes the real sensors
 * runtime. A helper maps scenario names to demo calibration scenarios.
 */
package com.renrerel.aigym

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.renrerel.aigym.core.app.AppComposition
import com.renrerel.aigym.core.design.AiGymTheme
import com.renrerel.aigym.core.navigation.AiGymNavigation
import com.renrerel.aigym.feature.directcalibration.DemoDirectCalibrationScenario
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; the lifecycle methods check isInitialized before touching it.
     */
    private lateinit var appComposition: AppComposition
    /**
     * Holds the running flush loop so pause can stop it and the next resume can replace it; null
     * until the first resume.
     */
    private var observabilityJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new instance is built each time onCreate runs, so a recreated activity gets a fresh
        // composition.
        appComposition = AppComposition(
            applicationContext,
            false,
            false,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
        )

        // Light bar styles with transparent scrims in both modes let content draw under both bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )

        setContent {
            AiGymTheme {
                AiGymNavigation(composition = appComposition)
            }
        }
    }

    override fun onDestroy() {
        if (::appComposition.isInitialized) {
            appComposition.closeRealSensorsRuntime()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (::appComposition.isInitialized) {
            appComposition.onActivityResumed()
            // Cancelling first keeps repeated resumes from stacking parallel flush loops.
            observabilityJob?.cancel()
            // Flush observability data once a minute while the activity is resumed.
            observabilityJob = lifecycleScope.launch {
                // Flushes at once on resume, then every 60 s, until cancelled by onPause or by
                // lifecycleScope on destroy.
                while (true) {
                    appComposition.observability.flush()
                    delay(60_000L)
                }
            }
        }
    }

    override fun onPause() {
        observabilityJob?.cancel()
        super.onPause()
    }
}

private fun directCalibrationScenario(value: String): DemoDirectCalibrationScenario? {
    // Matching is exact and case-sensitive: "ready" gives READY, while "Ready" or any unlisted
    // string gives null.
    return when (value) {
        "ready" -> DemoDirectCalibrationScenario.READY
        "preview-error" -> DemoDirectCalibrationScenario.PREVIEW_ERROR
        "setup" -> DemoDirectCalibrationScenario.SETUP
        "resumed" -> DemoDirectCalibrationScenario.RESUMED
        "start-error" -> DemoDirectCalibrationScenario.START_ERROR
        "completed" -> DemoDirectCalibrationScenario.COMPLETED
        "rejected" -> DemoDirectCalibrationScenario.REJECTED
        else -> null
    }
}

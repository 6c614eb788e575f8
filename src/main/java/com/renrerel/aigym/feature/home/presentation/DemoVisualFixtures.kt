/*
 * Groups one optional visual state per feature screen into a single value object; any entry may be
 * null, and only the home state has a default, so callers must pass the other five explicitly.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.freeset.ui.FreeWarmupVisualState
import com.renrerel.aigym.feature.home.ui.HomeUiState
import com.renrerel.aigym.feature.program.ui.ProgramExecutionVisualState
import com.renrerel.aigym.feature.progress.ui.RepMaxVisualState
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualState
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualState

data class DemoVisualFixtures(
    val sensorsVisualState: SensorsVisualState?,
    val liveRecordingVisualState: LiveRecordingVisualState?,
    val repMaxVisualState: RepMaxVisualState?,
    val programExecutionVisualState: ProgramExecutionVisualState?,
    val freeWarmupVisualState: FreeWarmupVisualState?,
    val homeVisualState: HomeUiState? = null
)

/*
 * Clears the keep-screen-on window flag according to the composition lifecycle of a recording
 * flag.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Clears [WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] when the effect is disposed
 * while a recording was in progress.
 */
@SuppressLint("ContextCastToActivity")
@Composable
internal fun RecordingWindowReset(recording: Boolean) {
  val context = LocalContext.current
  // For a context that is not an Activity, the cast yields null and nothing is ever cleared.
  val activity = context as? Activity
  // Keying on recording disposes the old effect whenever the flag changes, so going from true to
  // false also clears the flag.
  DisposableEffect(recording) {
    onDispose {
      if (!recording) return@onDispose
      activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}

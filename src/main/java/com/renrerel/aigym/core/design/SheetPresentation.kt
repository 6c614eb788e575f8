/*
 * Wraps dialog content in a full-size sheet container that runs a presentation state and adjusts
 * the hosting dialog window while the sheet is shown. rememberSheetPresentationState builds one
 * state per scope and duration pair, passes it the screen height in pixels after each composition,
 * calls present when it enters composition and dispose when it leaves. The two sheetPresentation
 * modifiers either create such a state or apply a given one through its applyPresentation. Window
 * changes happen only when the view's parent is a DialogWindowProvider, and prior values are saved
 * and restored on dispose.
 */
package com.renrerel.aigym.core.design

import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.composed
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun rememberSheetPresentationState(
    entryDurationMillis: Int = 350,
    exitDurationMillis: Int = 300,
): SheetPresentationState {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Screen height in pixels, e.g. 800dp at density 2.75 gives 2200px.
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    // Changing either duration builds a new state, which relaunches present and disposes the old
    // state, since both effects are keyed on it.
    val presentationState = remember(coroutineScope, entryDurationMillis, exitDurationMillis) {
        SheetPresentationState(
            scope = coroutineScope,
            entryDurationMillis = entryDurationMillis,
            exitDurationMillis = exitDurationMillis,
        )
    }

    // SideEffect runs after every successful composition, so a new screenHeightDp, such as after
    // rotation, reaches the state.
    SideEffect {
        presentationState.updateHeight(screenHeightPx)
    }

    // Runs once per state instance, not on every recomposition.
    LaunchedEffect(presentationState) {
        presentationState.present()
    }

    DisposableEffect(presentationState) {
        onDispose {
            presentationState.dispose()
        }
    }

    return presentationState
}

fun Modifier.sheetPresentation(
    durationMillis: Int = 350,
): Modifier = composed {
    val state = rememberSheetPresentationState(entryDurationMillis = durationMillis)
    sheetPresentation(state)
}

fun Modifier.sheetPresentation(
    state: SheetPresentationState,
): Modifier = with(state) { this@sheetPresentation.applyPresentation() }

/**
 * iOS sheet chrome: native dim backdrop (window dimAmount), transparent status bar,
 * status-bar icon tint matching the origin screen.
 */
@Composable
fun IosSheetFrame(
    modifier: Modifier = Modifier,
    presentationState: SheetPresentationState? = null,
    originDarkStatusBar: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val view = LocalView.current
    // Null outside a dialog, in which case the dim amount is left alone.
    val window = (view.parent as? DialogWindowProvider)?.window

    DisposableEffect(window) {
        // Read before overwriting so onDispose can put it back.
        val previousDimAmount = window?.attributes?.dimAmount
        window?.let { win ->
            val attrs = win.attributes
            attrs.dimAmount = 0.2f
            win.attributes = attrs
        }
        onDispose {
            if (window != null && previousDimAmount != null) {
                val attrs = window.attributes
                attrs.dimAmount = previousDimAmount
                window.attributes = attrs
            }
        }
    }

    SheetStatusBarChrome(originDarkStatusBar = originDarkStatusBar)

    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (presentationState != null) {
                    Modifier.sheetPresentation(presentationState)
                } else {
                    // Without a supplied state, a state with a 350 ms entry is created here.
                    Modifier.sheetPresentation()
                },
            )
            .safeDrawingPadding()
            .clip(RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp)),
        content = content,
    )
}

@Composable
private fun SheetStatusBarChrome(originDarkStatusBar: Boolean) {
    val view = LocalView.current
    // Outside a dialog window there is nothing to change, so no effect is registered.
    val window = (view.parent as? DialogWindowProvider)?.window ?: return

    DisposableEffect(window, view, originDarkStatusBar) {
        val previousStatusBarColor = window.statusBarColor
        // isStatusBarContrastEnforced exists only from API 29.
        val supportsStatusBarContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val previousContrastEnforced = if (supportsStatusBarContrast) {
            window.isStatusBarContrastEnforced
        } else {
            null
        }
        val insetsController = WindowCompat.getInsetsController(window, view)
        val previousLightBars = insetsController.isAppearanceLightStatusBars

        window.statusBarColor = Color.TRANSPARENT
        if (supportsStatusBarContrast) {
            window.isStatusBarContrastEnforced = false
        }
        // A dark origin bar (true) sets this to false, giving light status-bar icons.
        insetsController.isAppearanceLightStatusBars = !originDarkStatusBar

        onDispose {
            window.statusBarColor = previousStatusBarColor
            if (supportsStatusBarContrast) {
                // previousContrastEnforced is non-null here because both branches test the same
                // supportsStatusBarContrast value.
                window.isStatusBarContrastEnforced = checkNotNull(previousContrastEnforced)
            }
            insetsController.isAppearanceLightStatusBars = previousLightBars
        }
    }
}

/*
 * Drives a sheet's slide-in and slide-out by animating a vertical offset that a graphics layer
 * applies as translationY. The caller reports the measured height, then present slides up from
 * that distance, and dismiss launches the reverse slide in the given scope and calls back when
 * done. Flags limit entry to one run, ignore repeated dismissals and suppress the callback after
 * dispose.
 */
package com.renrerel.aigym.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SheetPresentationState(
    private val scope: CoroutineScope,
    private val entryDurationMillis: Int,
    private val exitDurationMillis: Int,
) {
    private val offset = Animatable(0f)
    private var heightPx = 0f
    private var hasPresented = false
    private var disposed = false
    var isDismissing by mutableStateOf(false)
        private set

    /**
     * Call this before present, which snaps to this value; at zero the sheet starts at rest and no
     * slide shows.
     */
    internal fun updateHeight(heightPx: Float) {
        this.heightPx = heightPx
    }

    // Runs the entry animation once: starts one sheet height below and slides up to rest.
    internal suspend fun present() {
        if (disposed || hasPresented || isDismissing) return

        hasPresented = true
        offset.snapTo(heightPx)
        offset.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = entryDurationMillis,
                easing = FastOutSlowInEasing,
            ),
        )
    }

    fun dismiss(onDismissed: () -> Unit) {
        if (disposed || isDismissing) return

        isDismissing = true
        scope.launch {
            offset.animateTo(
                targetValue = heightPx,
                animationSpec = tween(
                    durationMillis = exitDurationMillis,
                    easing = FastOutSlowInEasing,
                ),
            )
            // Checked after the animation because dispose may run while it is still sliding out.
            if (!disposed) onDismissed()
        }
    }

    internal fun dispose() {
        disposed = true
    }

    internal fun Modifier.applyPresentation(): Modifier = graphicsLayer {
        translationY = offset.value
    }
}

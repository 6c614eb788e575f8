/*
 * Bundles readiness flags, status and callbacks read by a measurement recording view.
 */
package com.renrerel.aigym.feature.measurement.ui

/**
 * Unless passed explicitly, canStart needs both readiness flags: left true and right false gives
 * false.
 */
data class MeasurementRecordingPresentation(
    val leftReady: Boolean,
    val rightReady: Boolean,
    val isBusy: Boolean,
    val pending: Pending? = null,
    val onStart: () -> Unit,
    val onRetry: (() -> Unit)? = null,
    val canStart: Boolean = leftReady && rightReady,
    val message: String? = null,
    val interrupted: Interrupted? = null,
    val liveHeightAvailable: Boolean = true,
) {
    enum class Pending {
        CHECKING,
        FAILED,
        RETRYABLE,
        TERMINAL,
        PERSISTENCE_FAILED,
        STOP_FAILED,
    }

    /**
     * Has its own busy flag and message, apart from the outer ones.
     */
    data class Interrupted(
        val rawAvailable: Boolean,
        val busy: Boolean,
        val message: String? = null,
        val onSave: () -> Unit,
        val onDiscard: () -> Unit,
    )
}

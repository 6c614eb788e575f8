package com.renrerel.aigym.core.app

/**
 * Foreground lifecycle policy for the wearable pair.
 *
 * Tracks the active workout, management leases and capture/delivery activity,
 * asking to wake the verified pair when any owner opens and to disconnect it
 * as idle once every owner has closed.
 */
class WorkoutActivityLease {
    private var workoutActive = false
    private var captureOrDeliveryActive = false
    private var idleRequested = false
    private var managementLeases = 0

    fun workoutStarted(): Action? {
        workoutActive = true
        idleRequested = false
        return Action.WAKE_VERIFIED_PAIR
    }

    fun managementOpened(): Action? {
        managementLeases += 1
        idleRequested = false
        return Action.WAKE_VERIFIED_PAIR
    }

    fun managementClosed(): Action? {
        // Extra closes are clamped at zero.
        if (managementLeases > 0) managementLeases -= 1
        idleRequested = true
        return idleActionOrNull()
    }

    fun resumed(): Action? {
        // Re-wakes only while a workout or a management lease is open.
        if (!workoutActive && managementLeases <= 0) return null
        return Action.WAKE_VERIFIED_PAIR
    }

    fun captureOrDeliveryChanged(active: Boolean): Action? {
        captureOrDeliveryActive = active
        return idleActionOrNull()
    }

    fun workoutFinished(): Action? {
        workoutActive = false
        idleRequested = true
        return idleActionOrNull()
    }

    /**
     * Returns no action, so no disconnect is requested.
     */
    fun reset() {
        workoutActive = false
        captureOrDeliveryActive = false
        idleRequested = false
        managementLeases = 0
    }

    /**
     * Disconnect needs an explicit close or finish, and nothing still holding the pair. Capture
     * ending alone disconnects only if idle was already requested.
     */
    private fun idleActionOrNull(): Action? = Action.IDLE_DISCONNECT.takeIf {
        idleRequested && managementLeases == 0 && !workoutActive && !captureOrDeliveryActive
    }

    enum class Action {
        WAKE_VERIFIED_PAIR,
        IDLE_DISCONNECT,
    }
}

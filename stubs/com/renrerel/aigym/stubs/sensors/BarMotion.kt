// Stand-in for the lifter: the vertical path of the bar that both WT901 stand-ins ride on, in
// wall-clock time (System.nanoTime). At rest until startReps; each repetition goes down and up by
// the range at the set mean velocity (trapezoid velocity profile, short pauses at the bottom and the
// top), and the set ends with the bar lowered onto the rack. Used by Wt901Sensor only.
package com.renrerel.aigym.stubs.sensors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BarMotion {
    /** One move of [distance] metres (negative is down) over [duration] seconds from [start]. */
    private class Phase(
        val start: Double,
        val duration: Double,
        val from: Double,
        val distance: Double,
        val concentric: Boolean,
    ) {
        val end: Double get() = start + duration
        private val ramp = min(RAMP_SECONDS, duration / 3)
        private val peak = abs(distance) / (duration - ramp)
        private val acceleration = peak / ramp

        fun velocity(t: Double): Double {
            val u = t - start
            val speed = when {
                u <= 0.0 || u >= duration -> 0.0
                u < ramp -> acceleration * u
                u <= duration - ramp -> peak
                else -> acceleration * (duration - u)
            }
            return if (distance < 0) -speed else speed
        }

        fun position(t: Double): Double {
            val u = (t - start).coerceIn(0.0, duration)
            val travelled = when {
                u < ramp -> acceleration * u * u / 2
                u <= duration - ramp -> acceleration * ramp * ramp / 2 + peak * (u - ramp)
                else -> abs(distance) - acceleration * (duration - u) * (duration - u) / 2
            }
            return from + if (distance < 0) -travelled else travelled
        }
    }

    private val origin = System.nanoTime()
    private val phases = ArrayList<Phase>()
    private var restPosition = 0.0

    private fun seconds(nanos: Long) = (nanos - origin) / 1e9

    /**
     * Queues [count] repetitions after whatever is still planned: each goes down [rangeM] at
     * [speedMps] and back up at [speedMps] less [lossPerRep] of it per repetition done (the mean
     * velocity of the move), then the bar is racked (lowered 0.15 m) and rests.
     */
    @Synchronized
    fun startReps(count: Int, rangeM: Double, speedMps: Double, lossPerRep: Double, now: Long = System.nanoTime()) {
        var t = max(seconds(now), phases.lastOrNull()?.end ?: 0.0)
        var y = restPosition
        fun move(distance: Double, speed: Double, concentric: Boolean) {
            val phase = Phase(t, abs(distance) / speed, y, distance, concentric)
            phases += phase
            t = phase.end
            y += distance
        }
        repeat(count) { rep ->
            move(-rangeM, speedMps, false)
            t += BOTTOM_PAUSE_SECONDS
            move(rangeM, speedMps * (1 - lossPerRep * rep), true)
            t += TOP_PAUSE_SECONDS
        }
        move(-RACK_DROP_METERS, RACK_SPEED_MPS, false)
        restPosition = y
    }

    /** Drops every move not yet begun; the bar finishes the current one and rests there. */
    @Synchronized
    fun stop(now: Long = System.nanoTime()) {
        val t = seconds(now)
        phases.removeAll { it.start > t }
        restPosition = phases.lastOrNull()?.let { it.from + it.distance } ?: 0.0
    }

    @Synchronized
    fun velocity(nanos: Long): Double {
        val t = seconds(nanos)
        return phases.lastOrNull { it.start <= t }?.velocity(t) ?: 0.0
    }

    /** Metres relative to where the bar rested at the start (the top of the first repetition). */
    @Synchronized
    fun position(nanos: Long): Double {
        val t = seconds(nanos)
        return phases.lastOrNull { it.start <= t }?.position(t) ?: phases.firstOrNull()?.from ?: restPosition
    }

    @Synchronized
    fun moving(nanos: Long = System.nanoTime()): Boolean = phases.any { it.end > seconds(nanos) }

    @Synchronized
    fun completedReps(nanos: Long = System.nanoTime()): Int =
        phases.count { it.concentric && it.end <= seconds(nanos) }

    private companion object {
        const val RAMP_SECONDS = 0.2
        const val BOTTOM_PAUSE_SECONDS = 0.1
        const val TOP_PAUSE_SECONDS = 0.6
        const val RACK_DROP_METERS = 0.15
        const val RACK_SPEED_MPS = 0.3
    }
}

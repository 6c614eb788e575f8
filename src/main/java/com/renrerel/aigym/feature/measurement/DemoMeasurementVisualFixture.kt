/*
 * Builds fixed demo data: a measurement set with preset rep velocities and preset mean and loss
 * values, plus a matching bench analysis with one rep per velocity. Each call to set gets a new
 * random id and the current time, and analysis takes that id so the two records match.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.BenchMetricRead
import com.renrerel.aigym.feature.history.BenchRepRead
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

object DemoMeasurementVisualFixture {
    /**
     * repCount comes from this list's size, so there are five reps, numbered 1 to 5 in the
     * analysis.
     */
    val repVelocities = listOf(0.68, 0.65, 0.62, 0.60, 0.58)
    const val meanVelocity = 0.62
    const val velocityLoss = 8.5

    fun set(weightKg: Double, exercise: MeasurementExercise): MeasurementSetRead =
        MeasurementSetRead(
            setId = UUID.randomUUID().toString(),
            exerciseType = exercise.name,
            weightKg = weightKg,
            createdAt = Instant.now().toString(),
            repCount = repVelocities.size,
            meanVelocityMps = meanVelocity,
            velocityLossPct = velocityLoss,
            repVelocitiesMps = repVelocities,
        )

    fun analysis(setId: String): BenchAnalysisRead =
        BenchAnalysisRead(
            "solo-mvp-parallel-v1",
            setId,
            "BENCH_PRESS",
            "APPLICABLE",
            "Тестовые данные интерфейса.",
            null,
            emptyList(),
            null,
            null,
            repVelocities.mapIndexed { index, velocity ->
                BenchRepRead(
                    repNumber = index + 1,
                    meanConcentricVelocityMps = metric(velocity),
                    romM = metric(0.42),
                    eccentricDurationS = metric(1.8),
                    stickingRegion = null,
                    segmentVelocities = emptyList(),
                    segmentTilts = emptyList(),
                )
            },
        )

    /**
     * Marks each value AVAILABLE. BigDecimal.valueOf uses the double's shortest string form, so
     * 0.42 stays exactly 0.42 and does not become its long binary expansion.
     */
    private fun metric(value: Double) =
        BenchMetricRead("AVAILABLE", BigDecimal.valueOf(value))
}

/*
 * Turns a bench analysis into display values: it picks which rep to show, finds that rep's
 * per-segment tilt and velocity only where the entry is marked AVAILABLE, and formats tilt both as
 * text and as a signed, exaggerated drawing angle. MovementSegments holds the segment keys LOWER,
 * MIDDLE and UPPER in that order, with their display titles.
 */
package com.renrerel.aigym.feature.history.ui

import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.BenchRepRead
import com.renrerel.aigym.feature.history.BenchSegmentTiltRead
import com.renrerel.aigym.feature.history.BenchSegmentVelocityRead
import kotlin.math.absoluteValue

internal val MovementSegments = listOf("LOWER" to "С груди", "MIDDLE" to "Середина", "UPPER" to "Дожим")

/**
 * Falls back from the requested rep number to rep 1, then to the first rep in the list, so it
 * returns null only when reps is empty.
 */
internal fun BenchAnalysisRead.selectedRep(number: Int?): BenchRepRead? =
    reps.firstOrNull { it.repNumber == number } ?: reps.firstOrNull { it.repNumber == 1 } ?: reps.firstOrNull()

/**
 * Unlike selectedRep there is no fallback: null when no rep is numbered 1.
 */
internal fun BenchAnalysisRead.referenceRep(): BenchRepRead? = reps.firstOrNull { it.repNumber == 1 }

internal fun BenchRepRead.tilt(segment: String): BenchSegmentTiltRead? = segmentTilts.firstOrNull {
    // Requiring a non-null median here is what keeps the requireNotNull in tiltText from throwing
    // for results of this lookup.
    it.segment == segment && it.availability == "AVAILABLE" && it.medianTiltDeg != null
}

internal fun BenchSegmentTiltRead.tiltText(): String {
    // Throws if the median is missing, so call this only on entries returned by tilt.
    val degrees = requireNotNull(medianTiltDeg)
    val description = when {
        degrees.signum() == 0 -> "гриф ровно"
        lowerSide == "LEFT" -> "левый ниже"
        lowerSide == "RIGHT" -> "правый ниже"
        else -> "сторона не указана"
    }
    // The sign of the degrees is dropped; the side comes only from lowerSide, and zero reads as
    // level whatever lowerSide says.
    return "${decimalText(degrees.toFloat().absoluteValue, 1)}° · $description"
}

internal fun BenchSegmentTiltRead.visualTiltAngle(): Float? {
    val degrees = medianTiltDeg ?: return null
    if (degrees.signum() == 0) return 0f
    // Exaggerate the measured tilt for display, capped at 14 degrees.
    val bounded = minOf(degrees.toFloat().absoluteValue * 6f, 14f)
    // LEFT gives a negative angle and RIGHT a positive one; any other side returns null even when
    // a tilt was measured.
    return when (lowerSide) {
        "LEFT" -> -bounded
        "RIGHT" -> bounded
        else -> null
    }
}

/**
 * Null when there is no AVAILABLE entry for the segment or its mean velocity is null.
 */
internal fun BenchRepRead.velocity(segment: String): Float? = segmentVelocities
    .firstOrNull { it.segment == segment && it.availability == "AVAILABLE" }
    ?.meanVelocityMps
    ?.toFloat()

/**
 * Unknown segment keys are returned unchanged as their own title.
 */
internal fun segmentTitle(segment: String): String = MovementSegments.firstOrNull { it.first == segment }?.second ?: segment

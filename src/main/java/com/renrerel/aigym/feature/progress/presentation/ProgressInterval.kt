/*
 * A time span from the start of a period to the start of the next one, and callers treat that end
 * as exclusive.
 */
package com.renrerel.aigym.feature.progress.presentation

import java.time.ZonedDateTime

internal data class ProgressInterval(
    val start: ZonedDateTime,
    val endInclusive: ZonedDateTime,
)

package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.ApiError

/**
 * Only these statuses count as terminal; every other error returns false.
 */
internal fun ApiError.isTerminalCaptureFailure(): Boolean {
  return when (this) {
    is ApiError.NotFound -> true
    is ApiError.BadRequest -> statusCode == 400
    is ApiError.ClientRejection -> statusCode in setOf(403, 409, 413, 422)
    else -> false
  }
}

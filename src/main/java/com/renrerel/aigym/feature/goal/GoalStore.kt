package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.util.UUID

/**
 * Transport and server errors give RETRY; every other ApiError gives REFRESH.
 */
internal fun ApiException.failureKind(): GoalStore.FailureKind = when (error) {
    is ApiError.Transport,
    is ApiError.Server,
    -> GoalStore.FailureKind.RETRY
    else -> GoalStore.FailureKind.REFRESH
}

// True only when the value parses as a UUID and round-trips to the same text, ignoring case.
private fun canonicalUuid(value: String): Boolean = runCatching {
    // fromString accepts short forms such as 1-2-3-4-5; comparing the text rejects them.
    value.equals(UUID.fromString(value).toString(), ignoreCase = true)
}.getOrDefault(false)

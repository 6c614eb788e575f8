/*
 * The lifecycle states a rep-max attempt can report, serialized by name.
 */
package com.renrerel.aigym.feature.progress.repmax

import kotlinx.serialization.Serializable

@Serializable
enum class RepMaxAttemptStatus {
    STARTED,
    UPLOADED,
    CONFIRMED,
    DISCARDED,
}

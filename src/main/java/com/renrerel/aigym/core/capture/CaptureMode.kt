/*
 * Serializable choice between real and demo capture; the delivery registry accepts only REAL.
 */
package com.renrerel.aigym.core.capture

import kotlinx.serialization.Serializable

@Serializable
enum class CaptureMode {
    REAL,
    DEMO,
}

/*
 * Serializable set kinds that tell working sets apart from warm-up sets.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.Serializable

@Serializable
public enum class RawSetType {
    WORK,
    WARMUP,
}

/*
 * Marks a set PRESCRIBED or EXTRA_SET, serialized under those names.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.Serializable

@Serializable
enum class RawSetOrigin {
    PRESCRIBED, EXTRA_SET
}

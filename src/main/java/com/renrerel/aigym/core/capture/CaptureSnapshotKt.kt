/*
 * UUID helpers that accept only canonical strings; every canonicalizing or comparing function,
 * including the String extensions, goes through strictUuid.
 */
@file:JvmName("CaptureSnapshotKt")

package com.renrerel.aigym.core.capture

import java.util.UUID

fun canonicalUuid(value: String): String = strictUuid(value).toString()

/**
 * Throws instead of returning false when either side is not canonical.
 */
fun sameUuid(left: String, right: String): Boolean = canonicalUuid(left) == canonicalUuid(right)

@JvmName("canonicalUuidOf")
fun String.canonicalUuid(): String = canonicalUuid(this)

@JvmName("sameUuidAs")
fun String.sameUuid(other: String): Boolean = sameUuid(this, other)

internal fun strictUuid(value: String): UUID {
    val parsed = UUID.fromString(value)
    // Letter case is ignored, so uppercase hex passes; any other difference from the re-rendered
    // form throws.
    require(value.equals(parsed.toString(), ignoreCase = true)) { "UUID must use canonical form" }
    return parsed
}

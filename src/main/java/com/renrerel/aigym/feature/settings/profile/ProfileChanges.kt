/*
 * Profile edits. The demo boundary treats a null field as no change, and the encoded patch omits
 * it.
 */
package com.renrerel.aigym.feature.settings.profile

data class ProfileChanges(
    val fullName: String?,
    val heightCm: Double?,
    val weightKg: Double?,
)

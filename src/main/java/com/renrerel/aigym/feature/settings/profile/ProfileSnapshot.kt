/*
 * Profile values as this feature holds them. Name and height may be null, and the secondary
 * constructor copies the fields from a network UserProfile.
 */
package com.renrerel.aigym.feature.settings.profile

import com.renrerel.aigym.core.network.UserProfile

data class ProfileSnapshot(
    val fullName: String?,
    val heightCm: Double?,
    val weightKg: Double,
) {
    constructor(value: UserProfile) : this(
        fullName = value.fullName,
        heightCm = value.heightCm,
        weightKg = value.weightKg,
    )
}

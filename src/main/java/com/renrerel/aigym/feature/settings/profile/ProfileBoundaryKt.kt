/*
 * Encodes profile changes as a UTF-8 JSON patch body.
 */
@file:JvmName("ProfileBoundaryKt")

package com.renrerel.aigym.feature.settings.profile

import com.renrerel.aigym.core.network.UserProfileUpdate

import kotlinx.serialization.json.Json

internal fun encodeProfileChanges(changes: ProfileChanges): ByteArray =
    profilePatchJson.encodeToString(
        UserProfileUpdate.serializer(),
        UserProfileUpdate(
            fullName = changes.fullName,
            heightCm = changes.heightCm,
            weightKg = changes.weightKg,
        ),
    ).encodeToByteArray()

/**
 * Null and default fields are left out of the output. Changes with only weightKg set therefore
 * encode just that one field.
 */
private val profilePatchJson = Json {
    explicitNulls = false
    encodeDefaults = false
}

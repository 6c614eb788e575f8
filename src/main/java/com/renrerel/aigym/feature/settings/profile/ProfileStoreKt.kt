/*
 * Turns a profile snapshot into a ProfileStore.Draft of text fields. A missing name or height
 * becomes an empty string.
 */
@file:JvmName("ProfileStoreKt")

package com.renrerel.aigym.feature.settings.profile

import java.text.NumberFormat
import java.util.Locale

internal fun draftFrom(snapshot: ProfileSnapshot) = ProfileStore.Draft(
    fullName = snapshot.fullName.orEmpty(),
    heightCm = snapshot.heightCm?.formatted() ?: "",
    weightKg = snapshot.weightKg.formatted(),
)

/**
 * Formats numbers for the ru-RU locale with no grouping and at most two decimals. For example,
 * 72.5 becomes "72,5", 180.0 becomes "180", and 72.456 becomes "72,46".
 */
private fun Double.formatted(): String {
    val formatter = NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
        isGroupingUsed = false
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }
    return formatter.format(this)
}

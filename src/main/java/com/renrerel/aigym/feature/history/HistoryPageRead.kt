/*
 * Holds one page of history cards decoded from JSON, mapping snake_case keys to Kotlin properties.
 */
package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every key must normally be present when decoding.
 */
@Serializable
data class HistoryPageRead(
    @SerialName("contract_version") val contractVersion: String,
    val items: List<HistoryCardRead>,
    @SerialName("next_cursor") val nextCursor: String?,
)

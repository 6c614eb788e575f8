package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Локальный DTO находки. */
@Serializable
data class BenchFindingRead(
    @SerialName("title") val title: String,
    @SerialName("text") val text: String,
    @SerialName("rep_numbers") val repNumbers: List<Int>,
)

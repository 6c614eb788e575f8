/*
 * Holds one page of measurement sessions together with its paging metadata.
 */
package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized keys page_size and has_next map onto the camelCase properties below.
 */
@Serializable
data class MeasurementSessionPageRead(
    val page: Int,
    @SerialName("page_size")
    val pageSize: Int,
    val total: Int,
    @SerialName("has_next")
    val hasNext: Boolean,
    val items: List<MeasurementSessionRead>,
)

/*
 * Display values for a rest before the next set; backgroundNotice defaults to null.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramRestUi(
    val endsAtMillis: Long,
    val restSeconds: Int,
    val nextOrdinal: Int,
    val total: Int,
    val nextWeightKg: String,
    val backgroundNotice: String? = null,
)

/*
 * Holds the account, athlete and generation a program belongs to; invalid values throw at
 * construction.
 */
package com.renrerel.aigym.feature.program

data class ProgramScope(
    val accountId: String,
    val athleteId: String,
    val generation: Long,
    val isDemo: Boolean,
) {
    init {
        require(accountId.isNotBlank())
        require(canonicalUuid(athleteId))
        require(generation >= 0)
    }
}

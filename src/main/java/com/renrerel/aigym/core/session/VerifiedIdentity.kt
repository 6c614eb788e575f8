/*
 * Holds the account and athlete ids together with the time their verification happened.
 */
package com.renrerel.aigym.core.session

data class VerifiedIdentity(
    val accountId: String,
    val athleteId: String,
    val verifiedAtMillis: Long,
) {
    /**
     * Only the timestamp is printed, so neither id appears in string output.
     */
    override fun toString(): String = "VerifiedIdentity(verifiedAt=$verifiedAtMillis)"
}

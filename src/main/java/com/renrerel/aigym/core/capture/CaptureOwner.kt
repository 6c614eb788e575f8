/*
 * Records which account and athlete own a capture and whether it is REAL or DEMO, checking the ids
 * on construction. sameIdentity compares canonical forms, so owners whose raw id strings differ
 * but canonicalize equally still match.
 */
package com.renrerel.aigym.core.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureOwner(
    val accountId: String,
    val athleteId: String,
    val mode: CaptureMode,
) {
    init {
        // Validate the ids for the chosen mode; demo captures use a fixed account id.
        when (mode) {
            CaptureMode.REAL -> canonicalUuid(accountId)
            CaptureMode.DEMO -> require(accountId == DEMO_ACCOUNT_ID) {
                "Demo captures require $DEMO_ACCOUNT_ID"
            }
        }
        canonicalUuid(athleteId)
    }
    /**
     * DEMO account ids skip canonicalUuid, because the only account id a DEMO owner accepts is
     * DEMO_ACCOUNT_ID.
     */
    val canonicalAccountId: String
        get() = if (mode == CaptureMode.DEMO) accountId else canonicalUuid(accountId)
    val canonicalAthleteId: String
        get() = canonicalUuid(athleteId)
    fun sameIdentity(other: CaptureOwner): Boolean =
        mode == other.mode &&
            canonicalAccountId == other.canonicalAccountId &&
            canonicalAthleteId == other.canonicalAthleteId
    /**
     * Keeps both ids out of string output.
     */
    override fun toString(): String = "CaptureOwner(mode=$mode, accountId=<redacted>, athleteId=<redacted>)"
    companion object {
        const val DEMO_ACCOUNT_ID: String = "local-demo"
    }
}

package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.sensors.SensorsScope

/** True when the provider's current scope is a real owner matching the expected account, athlete and generation. */
internal suspend fun CaptureDeliveryScopeProvider.matches(
    expected: SensorsScope,
): Boolean {
    // A null current scope counts as a mismatch.
    val current = currentScope() ?: return false
    // Demo owners never match, even when account, athlete and generation agree.
    return current.owner.mode == CaptureMode.REAL &&
        current.owner.canonicalAccountId == expected.accountId &&
        current.owner.canonicalAthleteId == expected.athleteId &&
        current.sessionGeneration == expected.sessionGeneration
}

package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator

// Maps the resolved home scope onto a SensorsScope; a demo scope has no sensors and yields null.
internal fun AuthenticatedHomeCoordinator.ResolvedScope.toSensorsScopeOrNull(): SensorsScope? {
    if (isDemo) return null
    return SensorsScope(accountId, athleteId, sessionGeneration)
}

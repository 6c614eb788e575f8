package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.DemoAccountProvider

/**
 * Explicit local fixture account.
 */
private object LocalDemoAccountProvider : DemoAccountProvider {
    /**
     * Fixed fixture values. The .invalid domain never resolves, and zero coordinates mark no real
     * location.
     */
    override val account: UserRead = UserRead(
        id = "local-demo",
        email = "demo@local.invalid",
        goal = "strength",
        level = "unknown",
        timeBudget = "medium",
        lat = 0.0,
        lon = 0.0,
        hasQuestionnaire = true,
    )
}

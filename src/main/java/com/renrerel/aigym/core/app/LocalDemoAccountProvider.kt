package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.DemoAccountProvider

/**
 * Explicit local fixture account.
 */
internal object LocalDemoAccountProvider : DemoAccountProvider {
    /**
     * Fixed fixture values. The .invalid domain never resolves.
     */
    override val account: UserRead = UserRead(
        id = "local-demo",
        email = "demo@local.invalid",
        trainingGoal = "STRENGTH",
        gender = "male",
        gripWidth = "medium",
        gripWidthRatio = 1.5,
        weightKg = 80.0,
        isProfileCompleted = true,
    )
}

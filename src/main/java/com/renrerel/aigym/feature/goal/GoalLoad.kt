package com.renrerel.aigym.feature.goal

/** Result of one load call: the supported goals and the current goal. */
data class GoalLoad(
    val supportedGoals: List<Goal>,
    val currentGoal: Goal?,
)

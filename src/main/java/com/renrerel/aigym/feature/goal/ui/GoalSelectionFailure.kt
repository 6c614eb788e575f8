/*
 * Two values, Retry and Refresh, name a goal-selection failure kind.
 */
package com.renrerel.aigym.feature.goal.ui

enum class GoalSelectionFailure { Retry, Refresh }

/*
 * Names three training goals as a fixed set of enum constants.
 */
package com.renrerel.aigym.feature.home.ui

enum class HomeGoal {
    Strength,
    Hypertrophy,
    StrengthEndurance,
}

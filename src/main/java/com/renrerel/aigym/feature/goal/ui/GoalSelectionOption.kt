/*
 * Pairs a goal option's wire string with its title; equality compares both.
 */
package com.renrerel.aigym.feature.goal.ui

data class GoalSelectionOption(val wire: String, val title: String)

package com.renrerel.aigym.feature.history.ui

/**
 * Private, so only code in this file can use these two values.
 */
private enum class DetailSection { Workout, Analysis }

/*
 * Lists five named visual states as a closed set of constants.
 */
package com.renrerel.aigym.feature.progress.ui

enum class RepMaxVisualState { RULES, CONFIRMATION, NEW_RECORD, WEAKER_RESULT, PENDING }

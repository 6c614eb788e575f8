/*
 * Sound, haptics and voice signal toggles, each enabled by default.
 */
package com.renrerel.aigym.feature.settings.data

data class SignalPreferences(
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val voice: Boolean = true,
)

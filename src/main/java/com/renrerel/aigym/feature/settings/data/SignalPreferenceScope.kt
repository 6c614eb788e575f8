/*
 * Says whose preferences apply: an account id plus a demo flag, both compared for equality.
 */
package com.renrerel.aigym.feature.settings.data

data class SignalPreferenceScope(
    val accountId: String,
    val isDemo: Boolean,
)

/*
 * Suspends until enclosing scroll containers have brought the requester's attached element into
 * view.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun scrollActivationInputIntoView(bringIntoView: BringIntoViewRequester) {
    bringIntoView.bringIntoView()
}

/*
 * Suspends until the requester has scrolled the element it is attached to into view.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringActivationInputIntoView(bringIntoView: BringIntoViewRequester) {
    bringIntoView.bringIntoView()
}

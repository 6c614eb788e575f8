/*
 * Suspends to return the current capture delivery scope, which may be null.
 */
package com.renrerel.aigym.core.capture

interface CaptureDeliveryScopeProvider {
    suspend fun currentScope(): CaptureDeliveryScope?
}

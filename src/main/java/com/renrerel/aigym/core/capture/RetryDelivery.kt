/*
 * Retries delivery for the context's client set and returns the delivery service's outcome.
 */
package com.renrerel.aigym.core.capture

internal suspend fun retryDelivery(
    services: RealCaptureServices,
    context: CaptureContext,
): CaptureAdvanceOutcome =
    services.delivery.retry(context.clientSetId)

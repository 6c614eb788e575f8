/*
 * Asks the store to retry pending delivery for the scope, exactly as redeliverPending does.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

internal suspend fun retryPendingDelivery(real: RealRepMaxFeature, scope: RepMaxStore.Scope) =
    real.store.retryPendingDelivery(scope)

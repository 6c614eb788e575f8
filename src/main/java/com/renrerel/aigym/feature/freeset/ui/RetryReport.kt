/*
 * Suspends while the free-set store retries the report; takes no feature argument.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun retryReport(store: FreeSetStore) {
    store.retryReport()
}

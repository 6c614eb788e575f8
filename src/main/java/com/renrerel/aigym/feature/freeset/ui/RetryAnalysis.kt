/*
 * Suspends while the free-set store retries analysis; takes no feature argument.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun retryAnalysis(store: FreeSetStore) {
    store.retryAnalysis()
}

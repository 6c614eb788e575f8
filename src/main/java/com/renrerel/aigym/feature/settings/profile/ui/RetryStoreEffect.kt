/*
 * Suspending wrapper whose only step asks the profile store to retry.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import com.renrerel.aigym.feature.settings.profile.ProfileStore

internal suspend fun retryStoreEffect(store: ProfileStore) {
    store.retry()
}

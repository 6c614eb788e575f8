/*
 * Deletes the account with an authenticated DELETE of the current user through HttpApiClient. The
 * caller's session generation is passed on unchanged.
 */
package com.renrerel.aigym.feature.settings.data

import com.renrerel.aigym.core.network.HttpApiClient

class RealAccountDeletionBoundary(
    private val client: HttpApiClient,
) : AccountDeletionBoundary {
    override suspend fun delete(expectedSessionGeneration: Long) {
        // Any exception thrown here reaches AccountActions.delete, which maps it to a Failure.
        client.requestEmpty(
            method = "DELETE",
            path = "/api/v1/users/me",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
        )
    }
}

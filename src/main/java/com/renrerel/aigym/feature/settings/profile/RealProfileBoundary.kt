/*
 * Implements ProfileBoundary over HttpApiClient with authenticated calls to the current user's
 * profile endpoint: load sends a GET, save sends a JSON PATCH of the encoded changes. Both wrap
 * the decoded UserProfile in a ProfileSnapshot and pass the caller's session generation through.
 */
package com.renrerel.aigym.feature.settings.profile

import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.core.network.UserProfile

class RealProfileBoundary(private val client: HttpApiClient) : ProfileBoundary {
    override suspend fun load(expectedSessionGeneration: Long): ProfileSnapshot =
        ProfileSnapshot(client.request("GET", "/api/v1/users/me/profile", authenticated = true, expectedSessionGeneration = expectedSessionGeneration, serializer = UserProfile.serializer()))

    override suspend fun save(changes: ProfileChanges, expectedSessionGeneration: Long): ProfileSnapshot {
        val body = encodeProfileChanges(changes)
        // The snapshot is built from the profile in the server's response, not from the submitted
        // changes.
        return ProfileSnapshot(client.request("PATCH", "/api/v1/users/me/profile", body, "application/json", authenticated = true, expectedSessionGeneration = expectedSessionGeneration, serializer = UserProfile.serializer()))
    }
}

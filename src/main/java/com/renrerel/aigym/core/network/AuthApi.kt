/*
 * Calls the auth and user-profile endpoints through the shared HttpApiClient. Each request passes
 * its method, path, an optional body with its content type, an authenticated flag, and the
 * serializer that decodes the reply. Login and register run with authenticated false, while the
 * user and profile calls set it true. JSON bodies are encoded by the injected Json instance.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AuthApi(
    private val client: HttpApiClient,
    private val json: Json = Json {
        /**
         * Because defaults are not encoded, properties left at their declared defaults are omitted
         * from the body, while a null that differs from its default is still written as null.
         */
        explicitNulls = true
        encodeDefaults = false
    },
) {
    // The email is sent as the form field "username", form-url-encoded rather than as JSON.
    suspend fun login(email: String, password: String): TokenResponse =
        client.request(
            method = "POST",
            path = "/api/v1/auth/login",
            body = FormUrlEncoder.encode(
                listOf("username" to email, "password" to password),
            ),
            contentType = "application/x-www-form-urlencoded",
            authenticated = false,
            serializer = TokenResponse.serializer(),
        )

    suspend fun register(email: String, password: String): UserRead =
        client.request(
            method = "POST",
            path = "/api/v1/auth/register",
            body = json.encodeToString(RegisterRequest(email, password)).encodeToByteArray(),
            contentType = "application/json",
            authenticated = false,
            serializer = UserRead.serializer(),
        )

    suspend fun currentUser(): UserRead =
        client.request(
            method = "GET",
            path = "/api/v1/users/me",
            authenticated = true,
            serializer = UserRead.serializer(),
        )

    suspend fun profile(): UserProfile =
        client.request(
            method = "GET",
            path = "/api/v1/users/me/profile",
            authenticated = true,
            serializer = UserProfile.serializer(),
        )

    suspend fun updateProfile(update: UserProfileUpdate): UserProfile =
        client.request(
            method = "PATCH",
            path = "/api/v1/users/me/profile",
            body = json.encodeToString(update).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            serializer = UserProfile.serializer(),
        )
}

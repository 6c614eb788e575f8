/*
 * Implements AuthGateway by passing every call, with its arguments unchanged, straight to AuthApi,
 * adding no mapping, caching or error handling, so any exception from the API reaches the caller.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.AuthApi
import com.renrerel.aigym.core.network.TokenResponse
import com.renrerel.aigym.core.network.UserRead

class HttpAuthGateway(
    private val api: AuthApi,
) : AuthGateway {
    override suspend fun login(email: String, password: String): TokenResponse = api.login(email, password)
    override suspend fun register(email: String, password: String): UserRead = api.register(email, password)
    override suspend fun currentUser(): UserRead = api.currentUser()
}

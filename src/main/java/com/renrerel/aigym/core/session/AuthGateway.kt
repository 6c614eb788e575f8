/*
 * Declares suspending authentication calls: logging in for a token, registering a user and
 * fetching the current user.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.TokenResponse
import com.renrerel.aigym.core.network.UserRead

interface AuthGateway {
    suspend fun login(email: String, password: String): TokenResponse
    suspend fun register(email: String, password: String): UserRead
    suspend fun currentUser(): UserRead
}

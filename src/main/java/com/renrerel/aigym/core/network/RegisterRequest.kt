package com.renrerel.aigym.core.network

import kotlinx.serialization.Serializable

@Serializable
public data class RegisterRequest(
    public val email: String,
    public val password: String,
) {
    /**
     * Hides both the email and the password, so logging or printing the request never exposes the
     * credentials.
     */
    override fun toString(): String = "RegisterRequest(email=<redacted>, password=<redacted>)"
}

package com.renrerel.aigym.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    @SerialName("access_token")
    val accessToken: String,
) {
    /**
     * Replaces the data-class toString so logs never show the token.
     */
    override fun toString(): String = "TokenResponse(accessToken=<redacted>)"
}

/*
 * Turns a token into a lowercase hex SHA-256 digest taken over a fixed domain prefix, a newline
 * and the token.
 */
package com.renrerel.aigym.core.session

import java.security.MessageDigest

internal object TokenBinding {
    fun of(token: String): String {
        // An empty token throws IllegalArgumentException before any hashing happens.
        require(token.isNotEmpty()) { "Token binding requires a token" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(
                (DOMAIN + '\n' + token)
                    .encodeToByteArray(),
            )
        // Masking with 0xff makes negative bytes print as two hex digits, so the result is always
        // 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Hashing this prefix in with the token keeps the result different from a plain SHA-256 of the
     * token.
     */
    private const val DOMAIN: String = "com.renrerel.aigym.verified-identity.v1"
}

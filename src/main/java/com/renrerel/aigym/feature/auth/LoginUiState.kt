/*
 * Immutable snapshot of the login screen's inputs, loading flag, errors, message and retry flag.
 */
package com.renrerel.aigym.feature.auth

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val emailFormatError: String? = null,
    val networkError: String? = null,
    val message: LoginMessage? = null,
    val shouldRetryLogin: Boolean = false,
) {
    /**
     * Masks email and password so printing the state shows neither.
     */
    override fun toString(): String =
        "LoginUiState(email=<redacted>, password=<redacted>, isLoading=$isLoading, " +
            "emailFormatError=$emailFormatError, networkError=$networkError, " +
            "message=$message, shouldRetryLogin=$shouldRetryLogin)"
}

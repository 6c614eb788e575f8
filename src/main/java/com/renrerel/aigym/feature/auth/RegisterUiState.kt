/*
 * Immutable snapshot of the registration form's inputs, loading flag and error texts.
 */
package com.renrerel.aigym.feature.auth

data class RegisterUiState(
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = false,
    val emailFormatError: String? = null,
    val errorMessage: String? = null,
) {
    /**
     * Masks the three credential fields and shows only isLoading, leaving out both error fields.
     */
    override fun toString(): String =
        "RegisterUiState(email=<redacted>, password=<redacted>, " +
            "confirmPassword=<redacted>, isLoading=$isLoading)"
}

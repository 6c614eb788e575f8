/*
 * Pairs message text with a kind marking it as an error or a success.
 */
package com.renrerel.aigym.feature.auth

data class LoginMessage(
    val text: String,
    val kind: LoginMessageKind,
)

/*
 * The two kinds a LoginMessage can carry: error or success.
 */
package com.renrerel.aigym.feature.auth

enum class LoginMessageKind {
    Error,
    Success,
}

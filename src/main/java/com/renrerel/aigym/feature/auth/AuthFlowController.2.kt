package com.renrerel.aigym.feature.auth

/**
 * Loose check: any string containing both '@' and '.' passes, even "a.b@c".
 */
internal fun isEmailLike(email: String): Boolean {
    return email.contains('@') && email.contains('.')
}

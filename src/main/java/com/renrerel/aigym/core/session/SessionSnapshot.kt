/*
 * Holds a session's generation and demo flag, and leaves the bearer token out of toString so that
 * printing a snapshot does not reveal it.
 */
package com.renrerel.aigym.core.session

public class SessionSnapshot internal constructor(
    private val token: String?,
    public val generation: Long,
    public val isDemo: Boolean,
) {
    public fun bearerTokenOrNull(): String? = token

    public override fun toString(): String =
        "SessionSnapshot(generation=$generation, isDemo=$isDemo)"
}

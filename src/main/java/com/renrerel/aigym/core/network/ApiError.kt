/*
 * Closed set of network failure kinds, each exposing an optional request id that callers can
 * branch on exhaustively.
 */
package com.renrerel.aigym.core.network

sealed interface ApiError {
    val requestId: String?

    data class Transport(
        val cause: Throwable,
    ) : ApiError {
        // Transport failures never carry a request id.
        override val requestId: String? = null
    }

    /**
     * Server, ClientRejection, BadRequest and Redirect keep the raw status code, while
     * Unauthorized and NotFound carry none and are told apart only by type.
     */
    data class Server(
        val statusCode: Int,
        override val requestId: String?,
    ) : ApiError

    data class ClientRejection(
        val statusCode: Int,
        override val requestId: String?,
    ) : ApiError

    data class Decoding(
        val cause: Throwable,
        override val requestId: String?,
    ) : ApiError

    data class Unauthorized(
        override val requestId: String?,
    ) : ApiError

    /**
     * A single shared instance with no request id, unlike the per-failure data classes.
     */
    data object DemoModeBlocked : ApiError {
        override val requestId: String? = null
    }

    data class BadRequest(
        val statusCode: Int,
        override val requestId: String?,
    ) : ApiError

    data class NotFound(
        override val requestId: String?,
    ) : ApiError

    data class Redirect(
        val statusCode: Int,
        override val requestId: String?,
    ) : ApiError

    data class InvalidResponse(
        override val requestId: String?,
    ) : ApiError
}

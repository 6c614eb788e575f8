/*
 * Sends HTTP requests to a JSON backend over HttpURLConnection and ties each call to a snapshot of
 * the current session. request and requestEmpty take the snapshot, run session-generation and
 * demo-mode checks inside observed, and then call execute. execute runs the blocking
 * blockingExecute on the IO dispatcher and disconnects the open connection if the caller is
 * cancelled. blockingExecute turns non-2xx statuses into ApiException carrying an ApiError, and
 * turns IOException into Transport. When an authenticated call's session generation stops being
 * current during the request, the result is discarded with a CancellationException.
 */
package com.renrerel.aigym.core.network

import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.core.session.SessionSnapshot
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Apart from observability, the client keeps no per-request state, and every call opens its own
 * connection.
 */
class HttpApiClient(
    private val sessions: SessionSnapshotProvider,
    // The Java system property aigym.api.baseUrl points the client at another backend.
    private val baseUrl: String = System.getProperty("aigym.api.baseUrl") ?: ApiConfig.productionBaseUrl,
    private val json: Json = Json {
        /**
         * Response fields that the serializer does not model are skipped instead of raising
         * SerializationException, which request would otherwise report as ApiError.Decoding.
         */
        ignoreUnknownKeys = true
        explicitNulls = true
    },
) {
    // Read once at the start of each call in observed, so a change affects only later calls; null
    // turns measurement off.
    var observability: ClientObservability? = null

    private suspend fun <T> observed(
        path: String,
        generation: Long,
        block: suspend () -> T,
    ): T {
        // Telemetry uploads are not measured themselves.
        val observer = observability.takeUnless { path == "/api/v1/telemetry/logs" }
        // The ticket is keyed to the generation captured before the block runs, and without a
        // ticket measured records nothing.
        val resultTicket = observer?.ticketFor(generation)
        val started = System.nanoTime()
        // Elapsed time is whole milliseconds by integer division, so 2_499_999 ns reports 2.
        // Errors that match no branch, such as DemoModeBlocked, get a null label, and Transport
        // and Decoding report no status code.
        fun measured(error: ApiError?) {
            if (observer != null && resultTicket != null) {
                observer.result(
                    resultTicket,
                    (System.nanoTime() - started) / 1_000_000,
                    when (error) {
                        is ApiError.Unauthorized -> "unauthorized"
                        is ApiError.NotFound -> "not_found"
                        is ApiError.BadRequest -> "bad_request"
                        is ApiError.ClientRejection -> when (error.statusCode) {
                            403 -> "forbidden"
                            409 -> "conflict"
                            else -> "http_4xx"
                        }
                        is ApiError.Server -> "server"
                        is ApiError.Transport -> if (error.cause is SocketTimeoutException) "timeout" else "transport"
                        is ApiError.Decoding -> "decoding"
                        is ApiError.Redirect, is ApiError.InvalidResponse -> "invalid_response"
                        else -> null
                    },
                    when (error) {
                        is ApiError.Unauthorized -> 401
                        is ApiError.NotFound -> 404
                        is ApiError.BadRequest -> error.statusCode
                        is ApiError.ClientRejection -> error.statusCode
                        is ApiError.Redirect -> error.statusCode
                        is ApiError.Server -> error.statusCode
                        else -> null
                    },
                    error?.requestId,
                )
            }
        }
        // Any throwable other than ApiException, including CancellationException, is recorded with
        // a null error, the same way a success is.
        val result = try {
            block()
        } catch (error: ApiException) {
            measured(error.error)
            throw error
        } catch (other: Throwable) {
            measured(null)
            throw other
        }
        measured(null)
        return result
    }

    suspend fun <Response> request(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String? = null,
        authenticated: Boolean,
        query: Map<String, String> = emptyMap(),
        expectedSessionGeneration: Long? = null,
        serializer: KSerializer<Response>,
        timeoutMillis: Int = 15_000,
    ): Response {
        // One snapshot supplies both the generation checked here and the bearer token that
        // blockingExecute sends.
        val session = sessions.snapshot()
        val declaredGeneration = session.generation
        return observed(path, declaredGeneration) {
            require(timeoutMillis > 0) { "timeoutMillis must be positive" }
            // The generation mismatch is tested before demo mode, and a stale session cancels the
            // call instead of failing it.
            if (expectedSessionGeneration != null && session.generation != expectedSessionGeneration) throw CancellationException("Session scope changed")
            if (session.isDemo && authenticated) throw ApiException(ApiError.DemoModeBlocked)
            // This second check asks the provider whether the captured generation is still the
            // live one, which can differ from the snapshot comparison above.
            if (expectedSessionGeneration != null && !sessions.isCurrent(declaredGeneration)) {
                throw CancellationException("Session scope changed")
            }
            val response = execute(method, path, body, contentType, authenticated, query, session, timeoutMillis)
            // An authenticated response that arrives after the session changed is dropped, while
            // an unauthenticated response is still decoded and returned.
            if (authenticated && !sessions.isCurrent(declaredGeneration)) {
                throw CancellationException("Session scope changed")
            }
            try {
                // The body is decoded as UTF-8. Calls whose response carries no JSON use
                // requestEmpty, which skips decoding.
                json.decodeFromString(serializer, response.body.decodeToString())
            } catch (error: SerializationException) {
                throw ApiException(ApiError.Decoding(error, response.requestId))
            }
        }
    }

    // Performs the same checks as request but sends no body or query and discards the response
    // bytes.
    suspend fun requestEmpty(
        method: String,
        path: String,
        authenticated: Boolean,
        expectedSessionGeneration: Long? = null,
        timeoutMillis: Int = 15_000,
    ) {
        val session = sessions.snapshot()
        val declaredGeneration = session.generation
        return observed(path, declaredGeneration) {
            require(timeoutMillis > 0) { "timeoutMillis must be positive" }
            if (expectedSessionGeneration != null && session.generation != expectedSessionGeneration) throw CancellationException("Session scope changed")
            if (session.isDemo && authenticated) throw ApiException(ApiError.DemoModeBlocked)
            if (expectedSessionGeneration != null && !sessions.isCurrent(declaredGeneration)) {
                throw CancellationException("Session scope changed")
            }
            execute(method, path, null, null, authenticated, emptyMap(), session, timeoutMillis)
            if (authenticated && !sessions.isCurrent(declaredGeneration)) {
                throw CancellationException("Session scope changed")
            }
        }
    }

    // requestId is the server's X-Request-ID header when present, and otherwise the id the client
    // generated.
    private data class HttpResponse(val body: ByteArray, val requestId: String)

    private suspend fun execute(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        authenticated: Boolean,
        query: Map<String, String>,
        session: SessionSnapshot,
        timeoutMillis: Int,
    ): HttpResponse = coroutineScope {
        /**
         * Shared between the IO worker, which publishes the connection, and the cancellation
         * handler, which disconnects it.
         */
        val activeConnection = AtomicReference<HttpURLConnection?>(null)
        suspendCancellableCoroutine<HttpResponse> { continuation ->
            // The blocking call runs on IO; cancelling the caller disconnects the open connection.
            val worker = launch(Dispatchers.IO) {
                try {
                    val response =
                        blockingExecute(
                            method,
                            path,
                            body,
                            contentType,
                            authenticated,
                            query,
                            session,
                            activeConnection,
                            timeoutMillis,
                        )
                    // The no-op handler covers a continuation that was already cancelled, because
                    // nothing needs releasing in that case.
                    continuation.resume(response, onCancellation = { _, _, _ -> })
                } catch (cancelled: CancellationException) {
                    continuation.cancel(cancelled)
                } catch (error: Throwable) {
                    // ApiException and every other failure reach the caller unchanged through the
                    // continuation.
                    continuation.resumeWith(Result.failure(error))
                }
            }
            // getAndSet clears the shared reference, so the handler disconnects at most once. The
            // worker's finally block then finds nothing to clear and only calls disconnect.
            continuation.invokeOnCancellation {
                activeConnection.getAndSet(null)?.disconnect()
                worker.cancel()
            }
        }
    }

    // This method suspends only so that it can read the coroutine context for ensureActive.
    private suspend fun blockingExecute(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        authenticated: Boolean,
        query: Map<String, String>,
        session: SessionSnapshot,
        activeConnection: AtomicReference<HttpURLConnection?>,
        timeoutMillis: Int,
    ): HttpResponse {
        // A fresh id is made for each request. It is sent as X-Request-ID and used in errors when
        // the server does not echo the header.
        val requestId = UUID.randomUUID().toString()
        val queryString =
            if (query.isEmpty()) {
                ""
            } else {
                "?" + FormUrlEncoder.encode(query.toList()).decodeToString()
            }
        val uri = URI(baseUrl + path + queryString)
        val connection = (uri.toURL().openConnection() as HttpURLConnection)
        connection.requestMethod = method
        // Redirects are not followed, so a 3xx reaches the status mapping below and becomes
        // ApiError.Redirect.
        connection.instanceFollowRedirects = false
        connection.doOutput = body != null
        // The same limit applies separately to connecting and to each read, so a call can take
        // longer than timeoutMillis in total.
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Request-ID", requestId)
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType)
        }
        // A missing token throws before the connection is published and before the try, so the
        // cleanup in finally does not run for this connection.
        if (authenticated) {
            val token =
                session.bearerTokenOrNull()
                    ?: throw ApiException(ApiError.Unauthorized(requestId))
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        // The connection is published before any network IO so that cancellation can disconnect
        // it.
        activeConnection.set(connection)
        try {
            // This stops before sending anything if the caller was cancelled while the request was
            // being set up.
            coroutineContext.ensureActive()
            if (body != null) {
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val responseRequestId = connection.getHeaderField("X-Request-ID") ?: requestId
            val stream =
                if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
            // errorStream can be null, and in that case the body is empty.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (status !in 200..299) {
                // Order matters: 401 is handled before the 401..499 range, and 404 and 400 have
                // their own branches. So 403 becomes ClientRejection(403), while 503 and any
                // status below 200 become Server.
                if (status == 401) {
                    // Telemetry uploads never invalidate the session.
                    if (authenticated && path != "/api/v1/telemetry/logs") sessions.handleUnauthorized(session.generation)
                    throw ApiException(ApiError.Unauthorized(responseRequestId))
                }
                if (status in 300..399) {
                    throw ApiException(
                        ApiError.Redirect(status, responseRequestId),
                    )
                }
                if (status == 404) {
                    throw ApiException(ApiError.NotFound(responseRequestId))
                }
                if (status == 400) {
                    throw ApiException(
                        ApiError.BadRequest(
                            status,
                            responseRequestId,
                        ),
                    )
                }
                if (status in 401..499) {
                    throw ApiException(
                        ApiError.ClientRejection(
                            status,
                            responseRequestId,
                        ),
                    )
                }
                throw ApiException(
                    ApiError.Server(status, responseRequestId),
                )
            }
            return HttpResponse(bytes, responseRequestId)
        } catch (error: ApiException) {
            throw error
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: IOException) {
            // SocketTimeoutException lands here, and observed labels it "timeout".
            throw ApiException(ApiError.Transport(error))
        } finally {
            // The reference is cleared only if it still holds this connection, and the connection
            // is always disconnected.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }
}

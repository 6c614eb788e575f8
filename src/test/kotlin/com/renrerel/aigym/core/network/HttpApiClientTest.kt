/*
 * Runs HttpApiClient against a JDK HttpServer on a free loopback port. Its one handler records
 * each request, answers with the status named by the last path segment and sets X-Request-ID to
 * rid. The failure helper sends a GET that must throw ApiException and returns the ApiError it
 * carries, so each test compares mapped errors. A SessionStore built over MemoryVault and
 * ScriptedAuthGateway supplies the bearer token. This lets the tests log in, see a 401 sign out
 * and enter demo mode, then inspect which requests reached the server.
 */
package com.renrerel.aigym.core.network

import com.renrerel.aigym.core.session.MemoryVault
import com.renrerel.aigym.core.session.ScriptedAuthGateway
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.core.session.TestDemoAccount
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class HttpApiClientTest {
    /**
     * Filled on the server thread with one entry per request: the path, then the Authorization
     * value, which prints as null when the header is absent.
     */
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // /status/<code> answers with that code; the body is a token reply, or broken JSON on /broken.
        createContext("/") { exchange ->
            requests += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Authorization")}"
            // A numeric last segment becomes the status, so /status/503 gives 503; /ok and /broken
            // have none and fall back to 200.
            val status = exchange.requestURI.path.substringAfterLast('/').toIntOrNull() ?: 200
            val body = if (exchange.requestURI.path == "/broken") "{" else """{"access_token":"t"}"""
            // Every reply carries the id rid, which each expected ApiError below must include.
            exchange.responseHeaders.add("X-Request-ID", "rid")
            // The body is ASCII, so its character count equals the byte length declared here.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.encodeToByteArray()) }
        }
        start()
    }
    /**
     * A login through this store gets token-1 from ScriptedAuthGateway, and that is the token the
     * server records.
     */
    private val sessions = SessionStore(MemoryVault(), ScriptedAuthGateway(), TestDemoAccount)
    private val client = HttpApiClient(sessions, "http://127.0.0.1:${server.address.port}")

    @After
    fun stop() {
        runCatching { server.stop(0) }
    }

    /**
     * Returns the ApiError from the expected ApiException. If the request succeeds, fail throws an
     * AssertionError, which this catch does not take, so the test fails.
     */
    private fun failure(path: String, authenticated: Boolean = false): ApiError = runBlocking {
        try {
            client.request("GET", path, authenticated = authenticated, serializer = TokenResponse.serializer())
            fail("expected an ApiException for $path")
            // Only gives the try branch the type ApiError; fail has already thrown.
            error("unreachable")
        } catch (error: ApiException) {
            error.error
        }
    }

    @Test
    fun statusesAndTransportFailuresMapToTheirApiErrors() {
        val reply = runBlocking { client.request("GET", "/ok", authenticated = false, serializer = TokenResponse.serializer()) }
        assertEquals("t", reply.accessToken)
        assertEquals(ApiError.BadRequest(400, "rid"), failure("/status/400"))
        assertEquals(ApiError.Unauthorized("rid"), failure("/status/401"))
        assertEquals(ApiError.ClientRejection(403, "rid"), failure("/status/403"))
        assertEquals(ApiError.NotFound("rid"), failure("/status/404"))
        assertEquals(ApiError.ClientRejection(409, "rid"), failure("/status/409"))
        assertEquals(ApiError.Server(503, "rid"), failure("/status/503"))
        assertEquals(ApiError.Redirect(302, "rid"), failure("/status/302"))
        assertTrue(failure("/broken") is ApiError.Decoding)
        // With the server stopped, the connection itself fails, and that must map to Transport
        // rather than to a status error.
        server.stop(0)
        assertTrue(failure("/ok") is ApiError.Transport)
    }

    @Test
    fun authenticatedCallsCarryTheTokenAndA401SignsOut() = runBlocking {
        sessions.login("a@b.ru", "secret")
        assertEquals(ApiError.Unauthorized("rid"), failure("/status/401", authenticated = true))
        // Only the first call reached the server, and it carried the bearer token from login.
        assertEquals(listOf("/status/401 Bearer token-1"), requests)
        assertEquals(SessionState.SignedOut, sessions.state.value)
        // Without a token nothing is sent.
        assertTrue(failure("/ok", authenticated = true) is ApiError.Unauthorized)
        // Still one request: after the 401 signed the session out, the second call was refused
        // before sending.
        assertEquals(1, requests.size)
    }

    @Test
    fun demoSessionsNeverReachTheNetworkForAuthenticatedCalls() = runBlocking {
        sessions.enterDemo()
        // The demo check comes before any network use, so the server records nothing at all.
        assertEquals(ApiError.DemoModeBlocked, failure("/ok", authenticated = true))
        assertEquals(emptyList<String>(), requests)
    }
}

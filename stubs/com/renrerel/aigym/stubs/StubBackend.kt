// Stand-in for the app's backend and telemetry hosts: a small HTTP server on a loopback port that
// serves every endpoint the app calls, keeping its state in memory (StubState). Started in-process
// by the README's start command and by the tests; useAsAppBackend() points the app at it.
package com.renrerel.aigym.stubs

import com.renrerel.aigym.stubs.backend.Athlete
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.Reply
import com.renrerel.aigym.stubs.backend.StubAnalysis
import com.renrerel.aigym.stubs.backend.StubError
import com.renrerel.aigym.stubs.backend.StubState
import com.renrerel.aigym.stubs.backend.User
import com.renrerel.aigym.stubs.backend.capabilities
import com.renrerel.aigym.stubs.backend.fail
import com.renrerel.aigym.stubs.backend.json
import com.renrerel.aigym.stubs.backend.obj
import com.renrerel.aigym.stubs.backend.read
import com.renrerel.aigym.stubs.backend.uuid
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubBackend : AutoCloseable {
    val state = StubState()
    private var server: HttpServer? = null
    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "stub-backend").apply { isDaemon = true }
    }
    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts listening; after [stop] it listens again on the same port. */
    fun start(): StubBackend = synchronized(this) {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/", ::handle)
                executor = this@StubBackend.executor
                start()
                port = address.port
            }
        }
        this
    }

    /** Stops listening, so the app finds the server unreachable; the state is kept. */
    fun stop() = synchronized(this) {
        server?.stop(0)
        server = null
    }

    override fun close() {
        stop()
        clearAppBackend()
        executor.shutdownNow()
    }

    /** Points the app's backend and telemetry base URLs (Java system properties) at this server. */
    fun useAsAppBackend(): StubBackend = apply {
        System.setProperty(API_BASE_URL, baseUrl)
        System.setProperty(TELEMETRY_BASE_URL, baseUrl)
    }

    fun clearAppBackend() {
        System.clearProperty(API_BASE_URL)
        System.clearProperty(TELEMETRY_BASE_URL)
    }

    /** Reads or changes the state under the server's lock (e.g. move the clock, change a planned load). */
    fun <T> edit(block: StubState.() -> T): T = synchronized(state) { state.block() }

    /** Forgets every token of the account, so its next authenticated call gets 401. */
    fun revokeTokens(email: String) = edit { tokens.values.removeAll { it.email.equals(email, ignoreCase = true) } }

    /** The log entries the app's telemetry flush delivered, optionally of one account. */
    fun telemetryLogs(email: String? = null): List<JsonObject> =
        edit { telemetry.filter { email == null || it.userEmail.equals(email, ignoreCase = true) }.map { it.entry } }

    /**
     * Changes the load of the next set of the account's started session, as an edit on another
     * device would: the app then finds its plan stale.
     */
    fun changeNextLoad(email: String, loadKg: String) = edit {
        val execution = users.first { it.email.equals(email, ignoreCase = true) }.athlete.activeProgram?.currentSession?.execution
            ?: error("no started session")
        execution.prescriptions.first { next -> execution.assessments.none { it.prescriptionId == next.id } }.assignedKg =
            StubAnalysis.kg(BigDecimal(loadKg))
        execution.revision += 1
    }

    /**
     * Opens a legacy calibration for the account, as POST vbt-calibrations does (the app only
     * continues one it finds active). Sets the athlete's goal first when [goal] is given.
     */
    fun startLegacyCalibration(email: String, entered1RmKg: String, plateIncrementKg: String = "2.5", goal: String? = null): JsonObject = edit {
        val athlete = users.first { it.email.equals(email, ignoreCase = true) }.athlete
        if (goal != null) athlete.goal = goal
        startLegacy(athlete, Body(obj("entered_1rm_kg" to entered1RmKg, "plate_increment_kg" to plateIncrementKg, "idempotency_key" to uuid())))
    }

    private class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val authorization: String?,
        val contentType: String?,
        val body: ByteArray,
    )

    private inner class Call(val request: Request, val params: Map<String, String>) {
        val user: User by lazy { state.userFor(request.authorization) }
        val athlete: Athlete by lazy { user.athlete.takeIf { it.id == params["a"] } ?: fail(404, "ATHLETE_NOT_FOUND") }
        val body: Body by lazy {
            val parsed = runCatching { Json.parseToJsonElement(request.body.decodeToString()) }.getOrNull()
            Body(parsed as? JsonObject ?: fail(422, "JSON object body required"))
        }
        val form: Map<String, String> by lazy { formFields(request.body.decodeToString()) }
        fun p(name: String) = params.getValue(name)
        fun query(name: String) = request.query[name]
    }

    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()

    private fun on(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    init {
        val a = "/api/v1/solo/athletes/{a}"
        on("POST", "/api/v1/auth/register") { state.register(body) }
        on("POST", "/api/v1/auth/login") { state.login(form) }
        on("GET", "/api/v1/users/me") { user.read() }
        on("DELETE", "/api/v1/users/me") { state.deleteUser(user); Reply(204, null) }
        on("GET", "/api/v1/users/me/profile") { JsonObject(user.profile) }
        on("PATCH", "/api/v1/users/me/profile") { state.patchProfile(user, body) }
        on("GET", "/api/v1/athletes") { state.athletes(user) }
        on("GET", "/api/v1/solo/capabilities") { capabilities() }
        on("GET", "/api/v1/sensor-kits") { state.kits(user, query("include_archived") == "true") }
        on("POST", "/api/v1/sets") { uploadSet(this) }
        on("GET", "/api/v1/sets/{set}") { state.acceptedSet(user, p("set")) }
        on("POST", "/api/v1/telemetry/logs") { Reply(202, state.telemetry(user, body)) }

        on("GET", "$a/vbt-dashboard") { state.dashboard(athlete) }
        on("GET", "$a/vbt-weekly-strength") { state.weeklyStrength(athlete) }
        on("GET", "$a/vbt-progress") { state.progress(athlete) }
        on("GET", "$a/equipment") { state.equipment(athlete) }
        on("PUT", "$a/equipment") { state.putEquipment(athlete, body) }
        on("POST", "$a/equipment/resolve") { state.resolve(athlete, body) }
        on("GET", "$a/sensor-binding") { state.binding(athlete) }
        on("POST", "$a/sensor-binding") { Reply(201, state.createBinding(athlete, body)) }
        on("POST", "$a/sensor-binding/swap") { state.swapBinding(athlete, body) }
        on("POST", "$a/sensor-binding/replace") { state.replaceBinding(athlete, body) }

        on("POST", "$a/vbt-programs/restart-goal") { state.restartGoal(athlete, body) }
        on("GET", "$a/vbt-calibrations/active") { state.activeLegacy(athlete) }
        on("POST", "$a/vbt-calibrations") { Reply(201, state.startLegacy(athlete, body)) }
        on("POST", "$a/vbt-calibrations/{c}/complete") { state.completeLegacy(athlete, p("c"), body) }
        on("POST", "$a/vbt-calibrations/{c}/sets/{set}/discard") { state.discardLegacySet(athlete, p("c"), p("set"), body) }
        on("POST", "$a/vbt-direct-calibrations/preview") { state.previewDirect(athlete, body) }
        on("GET", "$a/vbt-direct-calibrations/active") { state.activeDirect(athlete) }
        on("POST", "$a/vbt-direct-calibrations") { Reply(201, state.startDirect(athlete, body)) }
        on("POST", "$a/vbt-direct-calibrations/{run}/complete") { state.completeDirect(athlete, p("run"), body) }
        on("POST", "$a/vbt-direct-calibrations/{run}/discard-last-set") { state.discardLastDirect(athlete, p("run"), body) }

        on("GET", "$a/vbt-programs/active") { state.activeProgram(athlete) }
        on("POST", "$a/vbt-programs") { Reply(201, state.startProgram(athlete, body)) }
        on("POST", "$a/vbt-programs/pause") { state.controlProgram(athlete, body, "PAUSED") }
        on("POST", "$a/vbt-programs/resume") { state.controlProgram(athlete, body, "ACTIVE") }
        on("POST", "$a/vbt-programs/advance") { state.advanceProgram(athlete, body) }
        on("GET", "$a/vbt-sessions-v2/{s}") { state.executionRead(athlete, p("s")) }
        on("POST", "$a/vbt-sessions-v2/{s}/start") { state.startSession(athlete, p("s")) }
        on("POST", "$a/vbt-sessions-v2/{s}/prescriptions/{p}/load-override") { state.overrideLoad(athlete, p("s"), p("p"), body) }
        on("POST", "$a/vbt-sessions/{s}/finish") { state.finishSession(athlete, p("s"), body) }
        on("POST", "$a/vbt-sessions/{s}/reopen") { state.reopenSession(athlete, p("s"), body) }
        on("GET", "$a/vbt-sessions/{s}/summary") { state.summary(athlete, p("s")) }
        on("GET", "$a/vbt-sessions/{s}/weight-recommendation") { state.weightRecommendation(athlete, p("s")) }
        on("POST", "$a/vbt-sessions/{s}/prescriptions/{p}/assess") { state.assess(athlete, p("s"), p("p"), body) }
        on("POST", "$a/vbt-sessions/{s}/prescriptions/{p}/manual-decision") { state.manualDecision(athlete, p("s"), p("p"), body) }
        on("POST", "$a/vbt-sessions/{s}/sets/{set}/discard") { state.discardSessionSet(athlete, p("s"), p("set"), body) }

        on("GET", "$a/measurement-sessions") {
            state.measurements(athlete, query("page")?.toIntOrNull() ?: 1, query("page_size")?.toIntOrNull() ?: 20)
        }
        on("POST", "$a/measurement-sessions") { state.createMeasurement(athlete, body) }
        on("GET", "$a/measurement-sessions/{m}") { state.measurementRead(athlete, p("m")) }
        on("POST", "$a/measurement-sessions/{m}/finish") { state.finishMeasurement(athlete, p("m")) }

        on("POST", "$a/vbt-rep-max-attempts") { state.startAttempt(athlete, body) }
        on("GET", "$a/vbt-rep-max-attempts/{t}") { state.attemptRead(athlete, p("t")) }
        on("POST", "$a/vbt-rep-max-attempts/{t}/confirm") { state.confirmAttempt(athlete, p("t"), body) }
        on("POST", "$a/vbt-rep-max-attempts/{t}/discard") { state.discardAttempt(athlete, p("t"), body) }

        on("GET", "$a/history") { state.history(athlete, query("cursor"), query("limit")?.toIntOrNull() ?: 20) }
        on("GET", "$a/history/{w}") { state.workoutDetail(athlete, p("w")) }
        on("GET", "$a/workout-calendar") { state.calendar(athlete, query("date_from"), query("date_to")) }
        on("GET", "$a/sets/{set}/bench-analysis") { state.benchAnalysis(athlete, p("set")) }
        on("GET", "$a/sets/{set}/quick-analysis") { state.quickAnalysis(athlete, p("set")) }
    }

    private fun uploadSet(call: Call): Reply {
        val user = call.user
        val boundary = call.request.contentType?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: fail(422, "multipart/form-data body required")
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        var fileName: String? = null
        // ISO-8859-1 keeps every byte as one char, so the file part comes back unchanged.
        val text = String(call.request.body, Charsets.ISO_8859_1)
        text.split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.forEach { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@forEach
            val partFileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (partFileName != null && name == "file") {
                fileName = partFileName
                file = content
            } else {
                fields[name] = content.decodeToString()
            }
        }
        return state.uploadSet(user, fields, file, fileName)
    }

    private fun dispatch(request: Request): Reply {
        val segments = request.path.trim('/').split('/')
        val matching = routes.mapNotNull { route ->
            if (route.pattern.size != segments.size) return@mapNotNull null
            val params = mutableMapOf<String, String>()
            route.pattern.zip(segments).forEach { (pattern, segment) ->
                if (pattern.startsWith("{")) params[pattern.trim('{', '}')] = segment else if (pattern != segment) return@mapNotNull null
            }
            route to params
        }
        if (matching.isEmpty()) fail(404, "Not Found")
        val (route, params) = matching.firstOrNull { it.first.method == request.method } ?: fail(405, "Method Not Allowed")
        val call = Call(request, params)
        // A repeated request with the same idempotency key gets the first answer again; the same
        // key with another request is a conflict.
        val key = if (request.method != "GET" && request.contentType?.startsWith("application/json") == true) {
            runCatching { call.body.json["idempotency_key"] as? JsonPrimitive }.getOrNull()?.content
        } else {
            null
        }
        val stored = key?.let { "${call.user.id}|$it" }
        val fingerprint = key?.let { "${request.method} ${request.path} " + JsonObject(call.body.json - "idempotency_key") }
        stored?.let(state.idempotent::get)?.let { (seen, reply) ->
            if (seen == fingerprint) return reply
            fail(409, "IDEMPOTENCY_KEY_REUSED")
        }
        val reply = when (val result = route.handler(call)) {
            is Reply -> result
            else -> Reply(200, json(result))
        }
        if (stored != null && reply.status in 200..299) state.idempotent[stored] = fingerprint!! to reply
        return reply
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            // The JDK's HttpURLConnection cannot send PATCH; a POST carrying the usual override
            // header stands for it.
            val override = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")
            val request = Request(
                if (exchange.requestMethod == "POST" && override != null) override.uppercase() else exchange.requestMethod,
                exchange.requestURI.rawPath,
                formFields(exchange.requestURI.rawQuery.orEmpty()),
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestBody.readBytes(),
            )
            synchronized(state) { dispatch(request) }
        } catch (error: StubError) {
            Reply(error.status, obj("detail" to error.detail))
        } catch (error: Exception) {
            Reply(500, obj("detail" to error.toString()))
        }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun formFields(text: String): Map<String, String> =
        text.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        const val API_BASE_URL = "aigym.api.baseUrl"
        const val TELEMETRY_BASE_URL = "aigym.telemetry.baseUrl"
    }
}

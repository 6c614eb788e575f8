/*
 * Queues client telemetry events in a JSON file and uploads them in batches to a telemetry
 * endpoint. The screen, action, sensor and request-result entry points check their input against
 * allow-lists and the session ticket. Each then calls append under the mutex, and append drops
 * expired records and trims the queue to its count and byte limits. flush sweeps expired records,
 * then runs at most two rounds that each send up to 50 records of the signed-in, non-demo account
 * with its bearer token, deleting them by event_id only after a 2xx reply. read keeps only records
 * that pass validEntry, and write replaces the file through a temp file and a rename.
 */
package com.renrerel.aigym.core.observability

import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * When transport is set, it replaces the HTTP POST; it gets the body and the bearer token and
 * returns whether the upload was accepted. Wall-clock nowMillis stamps records, while
 * elapsedMillis, derived from System.nanoTime, only times the flush cooldown, so changing the
 * device clock does not affect the cooldown.
 */
class ClientObservability(
    internal val sessions: SessionStore,
    directory: File,
    private val appVersion: String,
    private val osVersion: String,
    private val baseUrl: String = System.getProperty("aigym.telemetry.baseUrl") ?: "https://api.telemetry-service.example",
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val diagnostic: (String) -> Unit = { System.err.println("ClientObservability: $it") },
    private val transport: ((ByteArray, String) -> Boolean)? = null,
) {
    // Snapshot of the session that an event belongs to; account is null unless the session is
    // signed in and still current when the ticket is built.
    data class Ticket(
        val account: String?,
        val generation: Long,
        val demo: Boolean,
    )

    private val file = File(directory, "client-observability.json")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Replaced on each session state emission and read without the mutex by ticketFor.
    internal val activeTicket = AtomicReference<Ticket?>(null)
    // Guards the queue file and lastScreen, lastError and lastFlush, because every
    // read-modify-write of the file runs inside it.
    internal val mutex = Mutex()
    // Random per instance, so all records from one instance share a session_id.
    private val sessionId = UUID.randomUUID().toString()
    // Last recorded ticket and screen pair, used to skip a repeated view of the same screen.
    internal var lastScreen: Pair<Ticket, String>? = null
    // Throttle key and wall time of the last error record.
    private var lastError: Pair<String, Long>? = null
    // Elapsed-clock time of the last flush that passed the cooldown.
    private var lastFlush: Long? = null

    init {
        // Runs for the life of the scope; until the first emission is handled, activeTicket stays
        // null and ticketFor returns null.
        scope.launch {
            sessions.state.collect { activeTicket.set(ticket()) }
        }
    }

    // Returns null for a stale caller, for example if the active generation is 5 and the caller
    // passes 4.
    fun ticketFor(generation: Long): Ticket? = activeTicket.get()?.takeIf { it.generation == generation }

    // An OfflineCached state only yields an account when its sessionGeneration matches the
    // snapshot generation.
    suspend fun ticket(): Ticket {
        val snapshot = sessions.snapshot()
        val state = sessions.state.value
        val account = when (state) {
            is SessionState.SignedIn -> state.account.id
            is SessionState.OfflineCached -> state.takeIf { it.sessionGeneration == snapshot.generation }?.identity?.accountId
            else -> null
        }
        // State is read twice; if it changed between the reads, the account is dropped but the
        // generation and demo flag are kept.
        val current = sessions.isCurrent(snapshot.generation) && sessions.state.value == state
        return Ticket(account = account.takeIf { current }, generation = snapshot.generation, demo = snapshot.isDemo)
    }

    // Records the view only if the caller's account and generation still match the current ticket,
    // so views from a previous session are dropped.
    fun screen(name: String, account: String, generation: Long) {
        scope.launch {
            if (name !in SCREENS) return@launch
            val current = ticket()
            if (current.account != account || current.generation != generation) return@launch
            mutex.withLock {
                // Ticket is a data class, so a new generation, account or demo flag counts as a
                // different pair and the same screen is recorded again.
                if (lastScreen != current to name) {
                    lastScreen = current to name
                    append(current, "client.screen_view", "info", mapOf("screen" to JsonPrimitive(name)))
                }
            }
        }
    }

    // Unlike screen, this checks only the action name and trusts the ticket passed in.
    fun action(ticket: Ticket, name: String) {
        scope.launch {
            if (name !in ACTIONS) return@launch
            mutex.withLock { append(ticket, "client.action", "info", mapOf("action" to JsonPrimitive(name))) }
        }
    }

    fun sensorDiscoveryExcess(generation: Long, candidateCount: Int) {
        scope.launch {
            val ticket = ticketFor(generation) ?: return@launch
            // Only counts from 3 to 100 are kept, so 2 or 101 are ignored, as are demo sessions.
            if (ticket.demo || candidateCount !in 3..100) return@launch
            mutex.withLock {
                append(
                    ticket = ticket,
                    event = "sensor_discovery_extra_devices",
                    level = "warning",
                    extra = mapOf("count" to JsonPrimitive(candidateCount)),
                    component = "ble",
                )
            }
        }
    }

    // A single call can produce an error record, a slow-operation record, both, or neither.
    fun result(ticket: Ticket, durationMs: Long, category: String?, status: Int?, requestId: String?) {
        scope.launch {
            mutex.withLock {
                val validRequest = requestId?.takeIf {
                    // Keeps the id only if it survives a UUID parse and print unchanged apart from
                    // case, so a short form like "1-1-1-1-1" is dropped.
                    runCatching { UUID.fromString(it).toString().equals(it, ignoreCase = true) }.getOrDefault(false)
                }
                val base = buildMap {
                    put("operation", JsonPrimitive("http_request"))
                    // A null or out-of-range status is left out of the details.
                    if (status in 100..599) put("status_code", JsonPrimitive(status!!))
                    validRequest?.let { put("request_id", JsonPrimitive(it)) }
                }
                if (category in CATEGORIES) {
                    val now = nowMillis()
                    // Only one key is remembered, so alternating errors each report. For example,
                    // key A at 0 s, key B at 10 s and key A at 20 s all produce records.
                    val key = "${ticket.account}:${ticket.generation}:$category:$status"
                    val last = lastError
                    // The same error for the same account and generation is reported at most once a minute.
                    if (last == null || last.first != key || now - last.second >= 60_000L) {
                        lastError = key to now
                        append(ticket, "client.error", "error", base + ("error_category" to JsonPrimitive(category!!)))
                    }
                }
                // The threshold is 2 s, and the duration is capped at one hour to pass validEntry.
                // For example, 5,000,000 ms is stored as 3,600,000.
                if (durationMs >= 2_000L) append(
                    ticket,
                    "client.slow_operation",
                    "warning",
                    base + ("duration_ms" to JsonPrimitive(durationMs.coerceAtMost(3_600_000L))),
                )
            }
        }
    }

    // Callers must hold the mutex, because this reads the whole queue and rewrites it.
    private fun append(
        ticket: Ticket,
        event: String,
        level: String,
        extra: Map<String, JsonElement>,
        component: String = "client_observability",
    ) {
        val now = nowMillis()
        val details = buildJsonObject {
            put("platform", "android")
            put("event_id", UUID.randomUUID().toString())
            put("session_id", sessionId)
            extra.forEach { (key, value) -> put(key, value) }
        }
        val entry = buildJsonObject {
            put("ts", Instant.ofEpochMilli(now).toString())
            put("level", level)
            put("component", component)
            put("event", event)
            put("details", details)
        }
        val record = buildJsonObject {
            // A null account is stored as an empty string because read requires a string value.
            put("account", ticket.account.orEmpty())
            put("demo", ticket.demo)
            put("created", now)
            put("entry", entry)
        }
        // Keeps records aged 0 to 7 days. A record whose created time is after now, for example
        // after the clock was set back, is dropped too.
        val queue = read().filter { now - it["created"]!!.jsonPrimitive.long in 0..TTL }.toMutableList()
        queue.add(record)
        // Oldest records are dropped until the queue fits both the count and the size limit.
        while (queue.size > MAX || JsonArray(queue).toString().toByteArray().size > BYTES) queue.removeAt(0)
        write(queue)
    }

    fun flush() {
        scope.launch {
            val now = nowMillis()
            val elapsed = elapsedMillis()
            mutex.withLock {
                // Calls within 60 s of the last flush that passed this check do nothing, not even
                // the expiry sweep.
                if (lastFlush?.let { elapsed - it < FLUSH_COOLDOWN } == true) return@launch
                lastFlush = elapsed
                write(read().filter { now - it["created"]!!.jsonPrimitive.long in 0..TTL })
            }
            // Two rounds send at most 100 records per flush. A round that finds nothing to send
            // ends the flush.
            repeat(2) {
                val ticket = ticket()
                if (ticket.demo || ticket.account == null) return@launch
                val snapshot = sessions.snapshot()
                // The snapshot is read again after the ticket; if the session changed in between,
                // the generations differ and nothing is sent.
                val bearer = snapshot.bearerTokenOrNull()?.takeIf {
                    snapshot.generation == ticket.generation && !snapshot.isDemo
                } ?: return@launch
                val batch = mutex.withLock {
                    val current = nowMillis()
                    val swept = read().filter { current - it["created"]!!.jsonPrimitive.long in 0..TTL }
                    write(swept)
                    swept.filter {
                        it["account"]?.jsonPrimitive?.content == ticket.account &&
                            it["demo"]?.jsonPrimitive?.boolean == false &&
                            current - it["created"]!!.jsonPrimitive.long in 0..TTL
                    }.take(50)
                }
                if (batch.isEmpty()) return@launch
                val body = buildJsonObject {
                    put("app_version", safeMetadata(appVersion))
                    put("os_version", safeMetadata(osVersion))
                    put("logs", JsonArray(batch.map { it["entry"]!! }))
                }
                val data = body.toString().toByteArray()
                // Checked again just before the network call, so a session that ended while the
                // body was built sends nothing.
                if (!sessions.isCurrent(ticket.generation)) return@launch
                val accepted = runCatching {
                    // Exceptions and non-2xx codes both count as not accepted.
                    transport?.invoke(data, bearer) ?: (URL("$baseUrl/api/v1/telemetry/logs").openConnection() as HttpURLConnection).run {
                        try {
                            requestMethod = "POST"
                            connectTimeout = 15_000
                            readTimeout = 15_000
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Authorization", "Bearer $bearer")
                            outputStream.use { it.write(data) }
                            responseCode in 200..299
                        } finally {
                            disconnect()
                        }
                    }
                }.getOrDefault(false)
                // On failure the records stay queued for a later flush, and the rest of this flush
                // is skipped.
                if (!accepted) return@launch report("upload_failed")
                // Deletion goes by event_id against a fresh read, because records may have been
                // appended or trimmed while the upload ran outside the mutex.
                val ids = batch.map {
                    it["entry"]!!.jsonObject["details"]!!.jsonObject["event_id"]!!.jsonPrimitive.content
                }.toSet()
                mutex.withLock {
                    write(read().filterNot {
                        it["entry"]!!.jsonObject["details"]!!.jsonObject["event_id"]!!.jsonPrimitive.content in ids
                    })
                }
            }
        }
    }

    // Exceptions from the diagnostic callback are swallowed so reporting cannot break queue
    // handling.
    private fun report(code: String) {
        runCatching { diagnostic(code) }
    }

    private fun read(): List<JsonObject> {
        if (!file.exists()) return emptyList()
        // An oversized file is treated as empty, and the next write replaces it.
        if (file.length() > BYTES) return emptyList<JsonObject>().also { report("queue_oversize") }
        return try {
            // A bad record is dropped on its own and reported. A file that fails to parse is
            // treated as empty.
            Json.parseToJsonElement(file.readText()).jsonArray.mapNotNull {
                val item = it as? JsonObject
                item.takeIf {
                    runCatching {
                        it!!["created"]!!.jsonPrimitive.long
                        it["account"]!!.jsonPrimitive.content
                        it["demo"]!!.jsonPrimitive.boolean
                        validEntry(it["entry"]!!.jsonObject)
                    }.getOrDefault(false)
                } ?: run { report("queue_record_invalid"); null }
            }
        } catch (e: Exception) {
            emptyList<JsonObject>().also { report("queue_read_failed") }
        }
    }

    // Checks that a stored entry has exactly the shape append produces, with allow-listed values
    // and the field set each event needs.
    private fun validEntry(entry: JsonObject): Boolean = runCatching {
        require(entry.keys == setOf("ts", "level", "component", "event", "details"))
        Instant.parse(entry["ts"]!!.jsonPrimitive.content)
        val component = entry["component"]!!.jsonPrimitive.content
        val event = entry["event"]!!.jsonPrimitive.content
        val level = entry["level"]!!.jsonPrimitive.content
        val details = entry["details"]!!.jsonObject
        val keys = setOf(
            "platform", "event_id", "session_id", "screen", "action",
            "operation", "duration_ms", "status_code", "error_category", "request_id", "count",
        )
        require(details.keys.all { it in keys })
        require(details["platform"]!!.jsonPrimitive.content == "android")
        // UUID.fromString throws on a malformed id, and runCatching turns that into false.
        require(UUID.fromString(details["event_id"]!!.jsonPrimitive.content) != null)
        require(UUID.fromString(details["session_id"]!!.jsonPrimitive.content) != null)
        details["request_id"]?.let { require(UUID.fromString(it.jsonPrimitive.content) != null) }
        details["screen"]?.let { require(it.jsonPrimitive.content in SCREENS) }
        details["action"]?.let { require(it.jsonPrimitive.content in ACTIONS) }
        details["operation"]?.let { require(it.jsonPrimitive.content == "http_request") }
        details["error_category"]?.let { require(it.jsonPrimitive.content in CATEGORIES) }
        details["duration_ms"]?.let { require(it.jsonPrimitive.long in 0..3_600_000) }
        details["status_code"]?.let { require(it.jsonPrimitive.int in 100..599) }
        details["count"]?.let { require(it.jsonPrimitive.int in 3..100) }
        when (component) {
            "client_observability" -> when (event) {
                "client.screen_view" -> require(level == "info" && "screen" in details)
                "client.action" -> require(level == "info" && "action" in details)
                "client.slow_operation" -> require(level == "warning" && "operation" in details && "duration_ms" in details)
                "client.error" -> require(level == "error" && "error_category" in details)
                else -> error("invalid event")
            }
            "ble" -> require(event == "sensor_discovery_extra_devices" && level == "warning" && "count" in details)
            else -> error("invalid component")
        }
        true
    }.getOrDefault(false)

    private fun write(records: List<JsonObject>) {
        try {
            // Creates the parent directory if it is missing; any failure is reported and the
            // previous file is left in place.
            check(file.parentFile?.let { it.exists() || it.mkdirs() } ?: true)
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(JsonArray(records).toString())
            // Rename instead of a direct write, so readers never see a half-written queue file.
            check(temp.renameTo(file))
        } catch (e: Exception) {
            report("queue_write_failed")
        }
    }

    // For example, "1.2.3 (45)" becomes "1.2.345", and a value with no allowed characters becomes
    // "unknown".
    private fun safeMetadata(value: String): String = value
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-+" }
        .take(64)
        .ifEmpty { "unknown" }

    companion object {
        /**
         * At most 500 records.
         */
        private const val MAX = 500
        /**
         * 524,288 bytes, checked on the serialized queue and on the file length.
         */
        private const val BYTES = 512 * 1024
        /**
         * Seven days in milliseconds.
         */
        private const val TTL = 604_800_000L
        private const val FLUSH_COOLDOWN = 60_000L
        /**
         * The allow-lists are used both when recording and when validating records on read.
         */
        private val SCREENS = setOf(
            "home", "calendar", "profile", "measurement_list", "measurement_preparation",
            "measurement_recording", "measurement_result", "measurement_analysis", "measurement_session",
        )
        private val ACTIONS = setOf(
            "measurement_start", "measurement_stop", "measurement_cancel",
            "measurement_finish", "measurement_open_analysis", "retry",
        )
        private val CATEGORIES = setOf(
            "transport", "timeout", "unauthorized", "forbidden", "not_found",
            "bad_request", "conflict", "server", "decoding", "invalid_response", "unknown", "http_4xx", "http_5xx",
        )
    }
}

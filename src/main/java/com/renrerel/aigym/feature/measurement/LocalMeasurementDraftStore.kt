package com.renrerel.aigym.feature.measurement

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Workouts kept on the device until the outbox binds, uploads and finishes them. One file per
 * draft; every call is blocking and serialized, so callers may hold their own lock.
 */
class LocalMeasurementDraftStore(
    private val root: Path,
    private val json: Json = Json { encodeDefaults = true },
) {
    private val lock = Any()

    // Drafts that still hold local work, oldest first. A bound draft with no sets and no finish
    // request is an ordinary server session and is left out. An unreadable draft throws.
    fun all(scope: MeasurementScope): List<LocalMeasurementDraft> = synchronized(lock) {
        if (scope.isDemo || !Files.isDirectory(root)) return emptyList()
        val prefix = "${key(scope)}-"
        Files.list(root).use { entries -> entries.iterator().asSequence().toList() }
            .filter { it.fileName.toString().let { name -> name.startsWith(prefix) && name.endsWith(SUFFIX) } }
            .map { read(scope, it) }
            .filter { !it.isBound || it.clientSetIds.isNotEmpty() || it.finishRequested }
            .sortedWith(compareBy({ it.createdAtEpochMillis }, { it.clientSessionId }))
    }

    // The only draft of the scope, or null when there is none or more than one.
    fun load(scope: MeasurementScope): LocalMeasurementDraft? = all(scope).singleOrNull()

    fun load(scope: MeasurementScope, clientSessionId: String): LocalMeasurementDraft? = synchronized(lock) {
        if (scope.isDemo || !canonicalMeasurementUuid(clientSessionId)) return null
        val path = path(scope, clientSessionId)
        if (!Files.exists(path)) null else read(scope, path).also { require(it.clientSessionId == clientSessionId) }
    }

    // Creating an existing draft returns it unchanged.
    fun create(scope: MeasurementScope, clientSessionId: String): LocalMeasurementDraft = synchronized(lock) {
        load(scope, clientSessionId) ?: write(
            scope,
            LocalMeasurementDraft(
                accountId = scope.accountId,
                athleteId = scope.athleteId,
                clientSessionId = clientSessionId,
            ),
        )
    }

    // A draft is bound once; binding it to another session throws IllegalArgumentException.
    fun bind(scope: MeasurementScope, clientSessionId: String, measurementSessionId: String): LocalMeasurementDraft =
        update(scope, clientSessionId) { draft ->
            require(draft.measurementSessionId == null || draft.measurementSessionId == measurementSessionId) {
                "draft is bound to another measurement session"
            }
            draft.copy(measurementSessionId = measurementSessionId)
        }

    fun registerCapture(scope: MeasurementScope, clientSetId: String, clientSessionId: String): LocalMeasurementDraft =
        update(scope, clientSessionId) { draft ->
            if (clientSetId in draft.clientSetIds) draft else draft.copy(clientSetIds = draft.clientSetIds + clientSetId)
        }

    fun abandonUnstartedCapture(scope: MeasurementScope, clientSessionId: String, clientSetId: String): LocalMeasurementDraft =
        update(scope, clientSessionId) { it.copy(clientSetIds = it.clientSetIds - clientSetId) }

    fun acknowledgeQueued(scope: MeasurementScope, clientSessionId: String, clientSetId: String): LocalMeasurementDraft =
        update(scope, clientSessionId) { it.copy(clientSetIds = it.clientSetIds - clientSetId) }

    fun selectExercise(scope: MeasurementScope, clientSessionId: String, exercise: MeasurementExercise): LocalMeasurementDraft =
        update(scope, clientSessionId) { it.copy(exercise = exercise) }

    fun requestFinish(scope: MeasurementScope, clientSessionId: String): LocalMeasurementDraft =
        update(scope, clientSessionId) { it.copy(finishRequested = true) }

    fun blockAutomaticBind(scope: MeasurementScope, clientSessionId: String) {
        update(scope, clientSessionId) { it.copy(bindAutomaticallyBlocked = true) }
    }

    fun blockAutomaticFinish(scope: MeasurementScope, clientSessionId: String) {
        update(scope, clientSessionId) { it.copy(finishAutomaticallyBlocked = true) }
    }

    // Deletes the draft only while it is bound to the finished session.
    fun clearFinished(scope: MeasurementScope, clientSessionId: String, measurementSessionId: String): Boolean =
        synchronized(lock) {
            val draft = load(scope, clientSessionId) ?: return false
            if (draft.measurementSessionId != measurementSessionId) return false
            Files.deleteIfExists(path(scope, clientSessionId))
        }

    // Throws IllegalArgumentException when the draft does not exist.
    private fun update(
        scope: MeasurementScope,
        clientSessionId: String,
        transform: (LocalMeasurementDraft) -> LocalMeasurementDraft,
    ): LocalMeasurementDraft = synchronized(lock) {
        val draft = requireNotNull(load(scope, clientSessionId)) { "no local measurement draft" }
        val next = transform(draft)
        if (next == draft) draft else write(scope, next)
    }

    private fun write(scope: MeasurementScope, draft: LocalMeasurementDraft): LocalMeasurementDraft {
        require(!scope.isDemo && draft.accountId == scope.accountId && draft.athleteId == scope.athleteId)
        Files.createDirectories(root)
        Files.write(
            path(scope, draft.clientSessionId),
            json.encodeToString(LocalMeasurementDraft.serializer(), draft).encodeToByteArray(),
        )
        return draft
    }

    // The draft stores its own scope, so a file of another account or athlete fails here.
    private fun read(scope: MeasurementScope, path: Path): LocalMeasurementDraft =
        json.decodeFromString(LocalMeasurementDraft.serializer(), Files.readAllBytes(path).decodeToString())
            .also { require(it.accountId == scope.accountId && it.athleteId == scope.athleteId) }

    private fun path(scope: MeasurementScope, clientSessionId: String): Path {
        require(canonicalMeasurementUuid(clientSessionId))
        return root.resolve("${key(scope)}-$clientSessionId$SUFFIX")
    }

    // Same key as MeasurementPresentationCache: the SHA-256 hex of "accountId:athleteId".
    private fun key(scope: MeasurementScope): String =
        MessageDigest.getInstance("SHA-256").digest("${scope.accountId}:${scope.athleteId}".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val SUFFIX = ".draft.json"
    }
}

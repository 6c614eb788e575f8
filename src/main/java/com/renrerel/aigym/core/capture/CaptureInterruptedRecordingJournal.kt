/*
 * Keeps one JSON manifest per interrupted recording and lets callers list, inspect, save, bind,
 * retain or discard them. Every public method runs inside locked, which holds one mutex and
 * switches to the I/O dispatcher, so the private helpers can assume they have the files to
 * themselves. Reads go through loadOrNull and decode, which reject symbolic links, check the
 * filename and owner against the manifest, and turn any failure into IllegalStateException. Writes
 * go through writeLocked, which stages a temp file, forces it to disk and then moves it into place
 * atomically. save either reconciles with an existing queue checkpoint, keeps an unbound draft
 * locally, or enqueues a context that carries the artifact's SHA-256.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetUploadMetadata
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Journal bound to a single CaptureOwner: each decoded manifest and each reconciled snapshot must
 * have that owner's identity.
 */
class CaptureInterruptedRecordingJournal(
    private val files: CapturePrivateFiles,
    private val owner: CaptureOwner,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = Json { ignoreUnknownKeys = false; encodeDefaults = true },
) {
    // kotlinx Mutex is not reentrant, so a locked body must call only private helpers and never
    // another public method, or it would suspend forever.
    private val mutex = Mutex()

    init {
        // Fails at construction if files do not belong to owner, before any file is touched.
        files.requireOwner(owner)
    }

    suspend fun write(manifest: CaptureInterruptedRecordingManifest) {
        // replace = false, so a second write for the same clientSetId throws
        // FileAlreadyExistsException instead of overwriting.
        locked { writeLocked(manifest, replace = false) }
    }

    suspend fun load(clientSetId: String): CaptureInterruptedRecordingManifest? = locked {
        loadOrNull(clientSetId)
    }

    suspend fun list(): List<CaptureInterruptedRecordingManifest> = locked {
        // The expected identifier is the filename with START_SUFFIX removed, so "<id>.start.json"
        // is checked against "<id>"; a single corrupt file makes the whole call throw.
        files.startManifestPaths()
            .map { decode(it, it.fileName.toString().removeSuffix(START_SUFFIX)) }
    }

    suspend fun inspectAll(sessionGeneration: Long? = null): List<CaptureInterruptedRecordingInspection> = locked {
        // A null sessionGeneration keeps every manifest; otherwise only exact matches are kept.
        files.startManifestPaths()
            .map { path -> decode(path, path.fileName.toString().removeSuffix(START_SUFFIX)) }
            .filter { manifest -> sessionGeneration == null || manifest.sessionGeneration == sessionGeneration }
            .map { manifest ->
                CaptureInterruptedRecordingInspection(manifest, manifest.rawArtifactAvailable())
            }
    }

    suspend fun inspect(clientSetId: String): CaptureInterruptedRecordingInspection? = locked {
        loadOrNull(clientSetId)?.let { manifest ->
            CaptureInterruptedRecordingInspection(manifest, manifest.rawArtifactAvailable())
        }
    }

    suspend fun hasUnresolvedRecording(sessionGeneration: Long? = null): Boolean = locked {
        hasUnresolvedLocked(sessionGeneration)
    }

    suspend fun clear(clientSetId: String): Boolean =
        locked { Files.deleteIfExists(files.startManifestPath(clientSetId)) }

    suspend fun save(
        clientSetId: String,
        queue: CaptureDeliveryQueue,
    ): CaptureInterruptedRecordingSave = locked {
        val manifest = loadOrNull(clientSetId) ?: return@locked CaptureInterruptedRecordingSave.NotFound
        // A checkpoint means the queue already holds this set, so nothing is enqueued again.
        queue.loadCheckpoint(manifest.clientSetId)?.let { snapshot ->
            reconcile(manifest, snapshot.context)
            Files.deleteIfExists(files.startManifestPath(manifest.clientSetId))
            return@locked CaptureInterruptedRecordingSave.Reconciled(snapshot)
        }
        // An unbound draft is never queued here; it is flagged as retained, and the write is
        // skipped when the flag is already set.
        if (manifest.isUnboundLocalDraft) {
            if (!manifest.retainedLocalDraft) {
                writeLocked(
                    manifest.copy(retainedLocalDraft = true),
                    replace = true,
                )
            }
            // Returns the flagged copy in both cases, so the caller sees the same result whether
            // or not a write happened.
            return@locked CaptureInterruptedRecordingSave.SavedLocally(
                manifest.copy(retainedLocalDraft = true),
            )
        }
        if (!manifest.rawArtifactAvailable()) {
            // The manifest stays on disk, so a later save can retry once the artifact is present.
            return@locked CaptureInterruptedRecordingSave.MissingRaw(manifest)
        }
        // Enqueue comes before the delete: if enqueue throws, the manifest survives, and if the
        // process stops between the two, the next save finds the checkpoint and reconciles.
        val snapshot = queue.enqueue(manifest.toContext())
        Files.deleteIfExists(files.startManifestPath(manifest.clientSetId))
        CaptureInterruptedRecordingSave.Queued(snapshot)
    }

    suspend fun bindUnboundMeasurement(
        clientSetId: String,
        clientSessionId: String,
        measurementSessionId: String,
    ): CaptureInterruptedRecordingManifest = locked {
        val manifest = loadOrNull(clientSetId) ?: throw IllegalArgumentException("Interrupted recording is missing")
        val session = canonicalUuid(clientSessionId)
        val measurement = canonicalUuid(measurementSessionId)
        // An already-bound manifest is accepted only when every id matches the request, and it is
        // returned unchanged without a write, so repeated calls are idempotent.
        if (!manifest.isUnboundLocalDraft) {
            require(
                manifest.localDraftClientSessionId == session &&
                    manifest.contextId == measurement &&
                    manifest.uploadMetadata.measurementSessionId == measurement,
            ) { "Measurement binding changed" }
            return@locked manifest
        }
        // Only a retained draft can be bound; an unretained unbound draft is still an active
        // capture.
        require(manifest.retainedLocalDraft) { "Active capture cannot be queued" }
        // For an unbound draft, contextId holds the client session id until binding replaces it
        // with the measurement id.
        require(canonicalUuid(manifest.contextId) == session) {
            "Local draft identity does not match capture context"
        }
        // Clearing retainedLocalDraft makes the manifest count as unresolved again in
        // hasUnresolvedLocked.
        val updated = manifest.copy(
            contextId = measurement,
            uploadMetadata = manifest.uploadMetadata.copy(measurementSessionId = measurement),
            retainedLocalDraft = false,
            localDraftClientSessionId = session,
        )
        writeLocked(updated, replace = true)
        updated
    }

    suspend fun updateRetainedLocalMeasurementMetadata(
        clientSetId: String,
        metadata: RawSetUploadMetadata,
    ): CaptureInterruptedRecordingManifest = locked {
        val manifest = loadOrNull(clientSetId) ?: throw IllegalArgumentException("Interrupted recording is missing")
        require(manifest.isUnboundLocalDraft && manifest.retainedLocalDraft) {
            "Measurement draft is not retained locally"
        }
        // Metadata may change only in fields other than its identity: it must stay unbound and
        // keep the set, athlete and kit.
        require(
            metadata.measurementSessionId == null &&
                metadata.clientSetId == manifest.clientSetId &&
                metadata.athleteId == manifest.uploadMetadata.athleteId &&
                metadata.kitId == manifest.uploadMetadata.kitId,
        ) { "Retained measurement metadata changed identity" }
        val updated = manifest.copy(
            uploadMetadata = metadata,
            sensorCheckDegraded = metadata.sensorCheckDegraded || manifest.sensorCheckDegraded,
        )
        writeLocked(updated, replace = true)
        updated
    }

    suspend fun retainUnboundMeasurement(
        clientSetId: String,
        metadata: RawSetUploadMetadata,
    ): CaptureInterruptedRecordingManifest = locked {
        val manifest = loadOrNull(clientSetId) ?: throw IllegalArgumentException("Interrupted recording is missing")
        // Accepts only a draft that is unbound and not yet retained, so it runs once per draft
        // before updateRetainedLocalMeasurementMetadata applies.
        require(manifest.isUnboundLocalDraft && !manifest.retainedLocalDraft) {
            "Measurement draft is already retained"
        }
        // A draft is retained only when it has a non-empty raw artifact to keep.
        require(manifest.rawArtifactAvailable()) { "Measurement raw artifact is missing" }
        require(
            metadata.measurementSessionId == null &&
                metadata.clientSetId == manifest.clientSetId &&
                metadata.athleteId == manifest.uploadMetadata.athleteId &&
                metadata.kitId == manifest.uploadMetadata.kitId,
        ) { "Retained measurement metadata changed identity" }
        val updated = manifest.copy(
            uploadMetadata = metadata,
            sensorCheckDegraded = metadata.sensorCheckDegraded || manifest.sensorCheckDegraded,
            retainedLocalDraft = true,
        )
        writeLocked(updated, replace = true)
        updated
    }

    suspend fun discard(clientSetId: String): CaptureInterruptedRecordingDiscard = locked {
        val manifest = loadOrNull(clientSetId) ?: return@locked CaptureInterruptedRecordingDiscard.NotFound
        // A regular snapshot file means the set is already queued, so the artifact is kept and
        // only the manifest is dropped.
        files.snapshotPath(manifest.clientSetId).let { snapshot ->
            if (Files.isSymbolicLink(snapshot)) {
                throw IllegalArgumentException("Capture snapshot is unsafe")
            }
            if (Files.exists(snapshot, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(snapshot, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    "Capture snapshot is missing or unsafe"
                }
                Files.deleteIfExists(files.startManifestPath(manifest.clientSetId))
                return@locked CaptureInterruptedRecordingDiscard.KeptQueued
            }
        }
        // A missing artifact is not an error; only a regular file at that path is deleted, and a
        // symbolic link throws.
        files.artifactPath(manifest.clientSetId).let { artifact ->
            if (Files.isSymbolicLink(artifact)) {
                throw IllegalArgumentException("Capture artifact is unsafe")
            }
            if (Files.isRegularFile(
                    artifact,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS,
                )
            ) {
                Files.delete(artifact)
            }
        }
        // The manifest is deleted last, so a failure above leaves it in place for another attempt.
        Files.deleteIfExists(files.startManifestPath(manifest.clientSetId))
        CaptureInterruptedRecordingDiscard.Discarded
    }

    // Serializes journal access and runs the block on the I/O dispatcher.
    private suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock {
        // The dispatcher switch happens inside the lock, so the mutex stays held across all
        // blocking I/O in block.
        withContext(ioDispatcher) { block() }
    }

    // Entries that cannot be decoded count as unresolved.
    private fun hasUnresolvedLocked(sessionGeneration: Long?): Boolean =
        files.startManifestPaths().any { path ->
            try {
                // decode wraps every failure in IllegalStateException, so a corrupt or foreign
                // manifest makes this return true.
                val manifest = decode(path, path.fileName.toString().removeSuffix(START_SUFFIX))
                // Retained local drafts are deliberate saves and do not count as unresolved.
                !manifest.retainedLocalDraft &&
                    (sessionGeneration == null || manifest.sessionGeneration == sessionGeneration)
            } catch (error: IllegalStateException) {
                true
            }
        }

    private fun reconcile(manifest: CaptureInterruptedRecordingManifest, context: CaptureContext) {
        require(context.owner.sameIdentity(owner)) { "Capture snapshot belongs to another owner" }
        require(context.clientSetId == manifest.clientSetId) { "Capture snapshot identity changed" }
        // The context holds a UUID and the manifest a string, so both are compared in canonical
        // string form.
        require(context.clientCaptureId.toString() == canonicalUuid(manifest.clientCaptureId)) {
            "Capture snapshot client capture changed"
        }
        require(context.purpose == manifest.purpose && context.ordinal == manifest.ordinal) {
            "Capture snapshot linkage changed"
        }
    }

    // UUID.fromString throws IllegalArgumentException for a malformed id; the hash is taken from
    // the artifact as it is at enqueue time.
    private fun CaptureInterruptedRecordingManifest.toContext(): CaptureContext =
        CaptureContext(
            owner = this@CaptureInterruptedRecordingJournal.owner,
            purpose = purpose,
            contextId = UUID.fromString(contextId),
            prescriptionId = UUID.fromString(prescriptionId),
            ordinal = ordinal,
            clientCaptureId = UUID.fromString(clientCaptureId),
            uploadMetadata = uploadMetadata.copy(
                sensorCheckDegraded = uploadMetadata.sensorCheckDegraded || sensorCheckDegraded,
            ),
            sha256 = sha256(files.artifactPath(clientSetId)),
            expectedRevision = expectedRevision,
            advanceIdempotencyKey = advanceIdempotencyKey?.let(UUID::fromString),
        )

    private fun CaptureInterruptedRecordingManifest.rawArtifactAvailable(): Boolean {
        val artifact = files.artifactPath(clientSetId)
        // A zero-length file counts as unavailable, the same rule that sha256 enforces.
        return !Files.isSymbolicLink(artifact) &&
            Files.isRegularFile(artifact, java.nio.file.LinkOption.NOFOLLOW_LINKS) &&
            Files.size(artifact) > 0L
    }

    private fun sha256(path: Path): String {
        if (Files.isSymbolicLink(path) ||
            !Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        ) {
            throw IllegalArgumentException("Capture artifact is missing or unsafe")
        }
        if (Files.size(path) <= 0L) {
            throw IllegalArgumentException("Capture artifact is empty")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams the file in buffer-sized chunks, so large artifacts are never held in memory
        // whole.
        Files.newInputStream(path, java.nio.file.LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun writeLocked(manifest: CaptureInterruptedRecordingManifest, replace: Boolean) {
        val destination = files.startManifestPath(manifest.clientSetId)
        // A random UUID in the temp name keeps concurrent or leftover temp files apart, and
        // CREATE_NEW refuses to reuse one.
        val temp = files.stagingDirectory().resolve("${destination.fileName}.${UUID.randomUUID()}.tmp")
        try {
            FileChannel.open(
                temp,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { channel ->
                val bytes = json.encodeToString(CaptureInterruptedRecordingManifest.serializer(), manifest)
                    .encodeToByteArray()
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                // Forces data and metadata to disk before the move, so the renamed manifest is
                // never seen without its contents.
                channel.force(true)
            }
            if (replace) {
                Files.move(
                    temp,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } else {
                // The explicit existence check rejects an existing manifest before the move;
                // without REPLACE_EXISTING, how an atomic move treats an existing target is left
                // to the platform.
                if (Files.exists(destination, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    throw FileAlreadyExistsException(destination.toString())
                }
                Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE)
            }
        } catch (error: AtomicMoveNotSupportedException) {
            // There is no fallback to a non-atomic move; the caller gets IllegalStateException
            // instead.
            throw IllegalStateException("Atomic interrupted-recording persistence is unavailable", error)
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failure
            // it removes the stray temp file.
            Files.deleteIfExists(temp)
        }
    }

    private fun loadOrNull(clientSetId: String): CaptureInterruptedRecordingManifest? {
        // The canonical form is used both for the path and as the identifier that decode expects.
        val identifier = canonicalUuid(clientSetId)
        val file = files.startManifestPath(identifier)
        if (Files.isSymbolicLink(file)) {
            throw IllegalArgumentException("Interrupted recording is unsafe")
        }
        // Only a missing entry gives null; an entry that exists but is not a regular file goes on
        // to decode, which throws.
        if (!Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return null
        return decode(file, identifier)
    }

    private fun decode(
        file: Path,
        expectedIdentifier: String,
    ): CaptureInterruptedRecordingManifest = try {
        // This check and the two below throw IllegalArgumentException, which the catch turns into
        // IllegalStateException along with JSON and I/O errors.
        require(
            !Files.isSymbolicLink(file) &&
                Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS),
        ) { "Interrupted recording is missing or unsafe" }
        val manifest = Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
            json.decodeFromString(CaptureInterruptedRecordingManifest.serializer(), reader.readText())
        }
        require(sameUuid(manifest.clientSetId, expectedIdentifier)) {
            "Interrupted recording filename and identity disagree"
        }
        require(manifest.owner.sameIdentity(owner)) { "Interrupted recording belongs to another owner" }
        manifest
    } catch (error: Exception) {
        // Only the file name is included, not the full path.
        throw IllegalStateException("Corrupt interrupted-recording journal: ${file.fileName}", error)
    }

    private companion object {
        const val START_SUFFIX = ".start.json"
    }
}

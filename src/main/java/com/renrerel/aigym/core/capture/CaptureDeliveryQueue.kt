/*
 * Keeps one JSON snapshot file per clientSetId for a single owner, and stores each snapshot's
 * phase and FIFO sequence number. Every public call goes through locked, which holds one Mutex and
 * runs the blocking file work on the IO dispatcher, so the read-then-write steps in enqueue and
 * compareAndSet never interleave within this instance. enqueue creates PERSISTED snapshots with
 * the next sequence number. compareAndSet then moves a snapshot through the allowed phases, and
 * writeSnapshot replaces the file by an atomic move each time. Reads decode every file, reject
 * foreign owners or mismatched names, and check raw artifacts only for phases that still need to
 * upload them.
 */
package com.renrerel.aigym.core.capture

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Durable, owner-scoped and strictly FIFO capture queue. */
class CaptureDeliveryQueue(
  private val owner: CaptureOwner,
  private val files: CapturePrivateFiles,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val json: Json = Json {
    /**
     * Defaults are always written so that stored files carry every field.
     */
    encodeDefaults = true
    /**
     * Unknown keys fail decoding, and decode turns that into a corrupt-snapshot error.
     */
    ignoreUnknownKeys = false
  },
) {
  // Guards only callers of this instance; no file lock is taken.
  private val mutex = Mutex()
  init {
    // Checked once at construction, so every later call can assume the files belong to this owner.
    files.requireOwner(owner)
  }

  // Idempotent per clientSetId: a repeat call with an equal context returns the stored snapshot
  // unchanged and allocates no new sequence.
  suspend fun enqueue(context: CaptureContext): CaptureSnapshot = locked {
    require(context.owner.sameIdentity(owner)) { "Capture context belongs to another owner" }
    loadOrNull(context.clientSetId)?.let { existing ->
      require(existing.context == context) { "clientSetId already has a different frozen context" }
      // Only phases that still upload need their artifact re-checked; accepted or finished
      // captures may have lost it.
      if (existing.phase == CapturePhase.PERSISTED || existing.phase == CapturePhase.UPLOADING) {
        validateArtifactForUpload(existing.context)
      }
      return@locked existing
    }
    validateArtifactForUpload(context)
    // A fresh entry always starts PERSISTED at max existing sequence plus one.
    CaptureSnapshot(
      1,
      context = context,
      sequence = nextSequence(),
      phase = CapturePhase.PERSISTED,
    ).also { writeSnapshot(it) }
  }

  suspend fun load(clientSetId: String): CaptureSnapshot? = locked {
    // The artifact is checked only for PERSISTED or UPLOADING snapshots, so a missing artifact
    // fails the load just in those phases.
    loadOrNull(clientSetId)?.also { validateActionableArtifact(it) }
  }

  /** Loads the stored snapshot without validating its artifact. */
  suspend fun loadCheckpoint(clientSetId: String): CaptureSnapshot? = locked { loadOrNull(clientSetId) }

  suspend fun listActionable(filter: CaptureQueueFilter = CaptureQueueFilter()): List<CaptureSnapshot> =
    locked {
      // One failing artifact check throws for the whole list rather than skipping that entry.
      allSnapshots()
        .filter { it.phase != CapturePhase.FINALIZED && it.phase != CapturePhase.TERMINAL_ATTENTION }
        .filter { filter.matches(it.context) }
        .also { it.forEach(::validateActionableArtifact) }
        .sortedBy { it.sequence }
    }

  suspend fun listUnfinished(filter: CaptureQueueFilter = CaptureQueueFilter()): List<CaptureSnapshot> =
    locked {
      // Actionable entries come first in FIFO order and are validated. Terminal entries follow in
      // sequence order without any artifact check.
      val matching = allSnapshots().filter { it.phase != CapturePhase.FINALIZED }.filter { filter.matches(it.context) }
      matching.filter { it.phase != CapturePhase.TERMINAL_ATTENTION }.also { it.forEach(::validateActionableArtifact) }.sortedBy { it.sequence } +
        matching.filter { it.phase == CapturePhase.TERMINAL_ATTENTION }.sortedBy { it.sequence }
    }

  // Returns the finalized entry with the highest sequence, or null when none matches.
  suspend fun latestFinalized(filter: CaptureQueueFilter = CaptureQueueFilter()): CaptureSnapshot? = locked {
    allSnapshots()
      .asSequence()
      .filter { it.phase == CapturePhase.FINALIZED && filter.matches(it.context) }
      .maxByOrNull(CaptureSnapshot::sequence)
  }

  suspend fun requireArtifactForDelivery(snapshot: CaptureSnapshot): Path = locked {
    // The caller's snapshot must equal the persisted one exactly, so a stale copy fails here.
    val current = requireCurrent(snapshot)
    require(
      current.phase == CapturePhase.PERSISTED || current.phase == CapturePhase.UPLOADING,
    ) { "Accepted capture recovery must not reread its raw artifact" }
    validateArtifactForUpload(current.context)
    files.artifactPath(current.context.clientSetId)
  }

  suspend fun compareAndSet(
    expected: CaptureSnapshot,
    nextPhase: CapturePhase,
    acceptedSetId: UUID? = expected.acceptedSetId,
  ): CaptureSnapshot = locked {
    // A stale expectation fails before any phase rule is applied.
    val current = requireCurrent(expected)
    require(current.context == expected.context && current.sequence == expected.sequence) {
      "Frozen context or sequence changed"
    }
    requireTransition(current, nextPhase, acceptedSetId)
    // The result keeps the frozen context and sequence, so FIFO position never changes across
    // transitions.
    CaptureSnapshot(1, current.context, current.sequence, nextPhase, acceptedSetId)
      .also(::writeSnapshot)
  }

  // block is not suspending, so the whole file operation runs while the mutex is held.
  private suspend fun <T> locked(block: () -> T): T = mutex.withLock {
    withContext(ioDispatcher) { block() }
  }

  private fun requireCurrent(expected: CaptureSnapshot): CaptureSnapshot {
    // Absence throws IllegalStateException, while a differing snapshot throws
    // IllegalArgumentException.
    val current = checkNotNull(loadOrNull(expected.context.clientSetId)) { "Capture snapshot does not exist" }
    require(current == expected) { "Compare-and-set expectation does not match persisted snapshot" }
    return current
  }

  private fun validateArtifactForUpload(context: CaptureContext) =
    files.requireArtifact(context.clientSetId, context.sha256)

  private fun validateActionableArtifact(snapshot: CaptureSnapshot) {
    if (snapshot.phase == CapturePhase.PERSISTED || snapshot.phase == CapturePhase.UPLOADING) {
      validateArtifactForUpload(snapshot.context)
    }
  }

  private fun loadOrNull(clientSetId: String): CaptureSnapshot? {
    val path = files.snapshotPath(clientSetId)
    // Checked before exists so that even a dangling link is rejected instead of reading as absent.
    require(!Files.isSymbolicLink(path)) { "Capture snapshot is unsafe" }
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
    require(!Files.isSymbolicLink(path) && Files.isRegularFile(path)) { "Capture snapshot is missing or unsafe" }
    return decode(path, clientSetId)
  }

  private fun allSnapshots(): List<CaptureSnapshot> {
    // The clientSetId is taken from the filename minus its suffix and then checked against the
    // decoded context.
    val snapshots = files.snapshotPaths().map { path ->
      decode(path, path.fileName.toString().removeSuffix(".snapshot.json"))
    }
    // Two files with the same sequence would make FIFO order ambiguous, so they are treated as
    // corruption.
    require(snapshots.map { it.sequence }.distinct().size == snapshots.size) {
      "Corrupt capture queue: duplicate FIFO sequence"
    }
    return snapshots
  }

  private fun decode(path: Path, expectedClientSetId: String): CaptureSnapshot = try {
    val snapshot = Files.newBufferedReader(path, StandardCharsets.UTF_8).use {
      json.decodeFromString(CaptureSnapshot.serializer(), it.readText())
    }
    require(sameUuid(snapshot.context.clientSetId, expectedClientSetId)) {
      "Snapshot filename and context disagree"
    }
    require(snapshot.context.owner.sameIdentity(owner)) { "Snapshot belongs to another owner" }
    snapshot
  } catch (error: Exception) {
    throw IllegalStateException("Corrupt capture snapshot: ${path.fileName}", error)
  }

  private fun nextSequence(): Long {
    // Finalized files count too, so while they stay on disk a sequence is never reused. With
    // sequences 3 and 7 the next is 8, and an empty queue starts at 1.
    val current = allSnapshots().maxOfOrNull { it.sequence } ?: 0L
    require(current < Long.MAX_VALUE) { "Capture queue sequence exhausted" }
    return current + 1L
  }

  private fun requireTransition(
    current: CaptureSnapshot,
    next: CapturePhase,
    acceptedSetId: UUID?,
  ) {
    // Allowed paths are PERSISTED to UPLOADING to ACCEPTED_AWAITING_ADVANCE to FINALIZED, plus any
    // non-finalized phase to TERMINAL_ATTENTION.
    require(next != current.phase) { "No-op queue transition is not allowed" }
    when (next) {
      CapturePhase.UPLOADING ->
        require(current.phase == CapturePhase.PERSISTED) { "Illegal capture phase regression" }
      CapturePhase.ACCEPTED_AWAITING_ADVANCE -> {
        require(current.phase == CapturePhase.UPLOADING) { "Set may be accepted only after upload" }
        require(acceptedSetId != null) { "Accepted set id is required" }
      }
      CapturePhase.FINALIZED -> {
        require(current.phase == CapturePhase.ACCEPTED_AWAITING_ADVANCE) { "Finalize requires accepted capture" }
        require(acceptedSetId == current.acceptedSetId) { "Accepted set id cannot change" }
      }
      CapturePhase.TERMINAL_ATTENTION ->
        require(current.phase != CapturePhase.FINALIZED) { "Finalized capture is immutable" }
      CapturePhase.PERSISTED -> error("Capture phase regressions are not allowed")
    }
    // Once an acceptedSetId is set it must be carried unchanged, even into TERMINAL_ATTENTION.
    if (current.acceptedSetId != null) {
      require(acceptedSetId == current.acceptedSetId) { "Accepted set id cannot change" }
    }
    if (current.acceptedSetId == null && next == CapturePhase.TERMINAL_ATTENTION) {
      require(acceptedSetId == null) { "Terminal capture cannot gain an accepted set id" }
    }
    // Phases before acceptance must never store an id.
    if (next == CapturePhase.UPLOADING || next == CapturePhase.PERSISTED) {
      require(acceptedSetId == null) { "Unaccepted capture cannot have accepted id" }
    }
  }

  private fun writeSnapshot(snapshot: CaptureSnapshot) {
    val target = files.snapshotPath(snapshot.context.clientSetId)
    // A unique temporary name in staging keeps concurrent or leftover writes from colliding, and
    // CREATE_NEW refuses an existing file.
    val temporary = files.stagingDirectory().resolve("${target.fileName}.${UUID.randomUUID()}.tmp")
    FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
      val buffer = ByteBuffer.wrap(json.encodeToString(CaptureSnapshot.serializer(), snapshot).encodeToByteArray())
      while (buffer.hasRemaining()) channel.write(buffer)
      // Forced to disk before the move so the renamed file is never a partial write.
      channel.force(true)
    }
    try {
      Files.move(
        temporary,
        target,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    }
    catch (error: AtomicMoveNotSupportedException) {
      // There is no non-atomic fallback; persistence fails instead.
      throw IllegalStateException("Atomic snapshot persistence is unavailable", error)
    }
  }
}

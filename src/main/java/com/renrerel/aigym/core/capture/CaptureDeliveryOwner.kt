/*
 * Drives queued captures through the queue's phases: PERSISTED to UPLOADING, then
 * ACCEPTED_AWAITING_ADVANCE, then FINALIZED, or TERMINAL_ATTENTION when an API error counts as
 * terminal. Each public entry point runs under one mutex, resolves the current delivery scope and
 * hands a snapshot to deliverSnapshot. Each phase change is a queue.compareAndSet against the
 * snapshot last seen. guard runs between steps and cancels if the session generation moved on, and
 * the artifact bytes are hashed and checked before upload.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * NotFound is always terminal, BadRequest only with status 400, and ClientRejection only with 403,
 * 409, 413 or 422. For example, a ClientRejection with 401 returns false, so the snapshot keeps
 * its phase.
 */
internal fun ApiError.isTerminalCaptureFailure(): Boolean {
  return when (this) {
    is ApiError.NotFound -> true
    is ApiError.BadRequest -> statusCode == 400
    is ApiError.ClientRejection -> statusCode in setOf(403, 409, 413, 422)
    else -> false
  }
}

class CaptureDeliveryOwner<R>(
    private val owner: CaptureOwner,
    private val queue: CaptureDeliveryQueue,
    private val transport: CaptureDeliveryTransport<R>,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The kotlinx Mutex is not reentrant, so code inside serialized must not call deliver, retry
     * or retryNext again, or it waits forever.
     */
    private val mutex = Mutex()

    init {
        require(transport.mode == owner.mode) { "Capture transport mode does not match owner" }
    }

    suspend fun deliver(context: CaptureContext): R = serialized {
        require(context.owner.sameIdentity(owner)) { "Capture context belongs to another delivery owner" }
        // The context is queued before the scope is checked, so a missing scope still leaves the
        // capture persisted for a later retry.
        val persisted = queue.enqueue(context)
        requireSnapshotOwner(persisted)
        deliverSnapshot(persisted, requireScope())
    }

    suspend fun retry(clientSetId: String): R = serialized {
        val scope = requireScope()
        val snapshot = checkNotNull(queue.load(clientSetId)) { "Capture snapshot does not exist" }
        requireSnapshotOwner(snapshot)
        deliverSnapshot(snapshot, scope)
    }

    suspend fun retryNext(
        filter: CaptureQueueFilter = CaptureQueueFilter(),
    ): R? = serialized {
        val scope = requireScope()
        // Only the first actionable snapshot for the filter is delivered; an empty list returns
        // null without touching the transport.
        val next = queue.listActionable(filter).firstOrNull() ?: return@serialized null
        requireSnapshotOwner(next)
        deliverSnapshot(next, scope)
    }

    private suspend fun deliverSnapshot(initial: CaptureSnapshot, scope: CaptureDeliveryScope): R {
        val snapshot = initial
        return when (snapshot.phase) {
            // An UPLOADING snapshot is uploaded again from the start, because no partial progress
            // is kept.
            CapturePhase.PERSISTED,
            CapturePhase.UPLOADING,
            -> uploadThenAdvance(snapshot, scope)

            CapturePhase.ACCEPTED_AWAITING_ADVANCE -> advanceAccepted(snapshot, scope)
            // error throws IllegalStateException, so a retry of a finished or terminal capture
            // fails.
            CapturePhase.FINALIZED,
            CapturePhase.TERMINAL_ATTENTION,
            -> error("Capture is not retryable: ${snapshot.phase}")
        }
    }

    private suspend fun uploadThenAdvance(snapshot: CaptureSnapshot, scope: CaptureDeliveryScope): R {
        // Only PERSISTED needs a transition; an UPLOADING snapshot is already the expected value
        // for later compareAndSet calls.
        val uploading = if (snapshot.phase == CapturePhase.PERSISTED) {
            queue.compareAndSet(snapshot, CapturePhase.UPLOADING)
        } else {
            snapshot
        }
        requireSnapshotOwner(uploading)
        guard(scope)
        val path = queue.requireArtifactForDelivery(uploading)
        val bytes = readVerified(path, uploading.context.sha256)
        guard(scope)
        val acceptedSetId = try {
            transport.upload(uploading.context, bytes, scope.sessionGeneration)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            markTerminalIfRequired(uploading, error)
            throw error
        }
        // The accepted state must be recorded even if the caller is cancelled meanwhile.
        val accepted = withContext(NonCancellable) {
            queue.compareAndSet(
                expected = uploading,
                nextPhase = CapturePhase.ACCEPTED_AWAITING_ADVANCE,
                acceptedSetId = acceptedSetId,
            )
        }
        return advanceAccepted(accepted, scope)
    }

    private suspend fun advanceAccepted(snapshot: CaptureSnapshot, scope: CaptureDeliveryScope): R {
        // advanceAccepted can be reached directly from a retry, so it checks the phase and the
        // acceptedSetId again.
        require(snapshot.phase == CapturePhase.ACCEPTED_AWAITING_ADVANCE) { "Advance requires accepted capture" }
        val acceptedSetId = requireNotNull(snapshot.acceptedSetId)
        guard(scope)
        val result = try {
            transport.advance(snapshot.context, acceptedSetId, scope.sessionGeneration)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            markTerminalIfRequired(snapshot, error)
            throw error
        }
        // FINALIZED is stored before the last guard, so a generation change at this point throws
        // CancellationException even though the capture is already finalized.
        withContext(NonCancellable) {
            queue.compareAndSet(
                expected = snapshot,
                nextPhase = CapturePhase.FINALIZED,
                acceptedSetId = acceptedSetId,
            )
        }
        guard(scope)
        return result
    }

    private suspend fun markTerminalIfRequired(snapshot: CaptureSnapshot, failure: ApiException) {
        if (!failure.error.isTerminalCaptureFailure()) return
        withContext(NonCancellable) {
            queue.compareAndSet(
                expected = snapshot,
                nextPhase = CapturePhase.TERMINAL_ATTENTION,
                acceptedSetId = snapshot.acceptedSetId,
            )
        }
    }

    /**
     * The whole file is held in memory while it is hashed, so the size of the artifact bounds
     * memory use.
     */
    private suspend fun readVerified(path: Path, expectedSha256: String): ByteArray = withContext(ioDispatcher) {
        // The symlink check and NOFOLLOW_LINKS together refuse a path that is a link.
        require(!Files.isSymbolicLink(path)) { "Capture artifact is unsafe" }
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // Java formats a negative Byte with %02x as its unsigned value, so -1 becomes "ff" and the
        // result is 64 lowercase hex characters, the same form CaptureContext requires.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        require(actual == expectedSha256) { "Capture artifact digest changed before upload" }
        bytes
    }

    private suspend fun requireScope(): CaptureDeliveryScope {
        // A missing or foreign scope is raised as CancellationException, so callers see it as
        // cancellation, not as a failure.
        val scope = scopeProvider.currentScope() ?: throw CancellationException("No current delivery scope")
        if (!scope.owner.sameIdentity(owner)) throw CancellationException("Current delivery scope changed owner")
        return scope
    }

    // Cancels delivery when the session generation moved on since the scope was bound.
    private suspend fun guard(boundScope: CaptureDeliveryScope) {
        // requireScope also checks the owner again on every guard.
        val current = requireScope()
        if (current.sessionGeneration != boundScope.sessionGeneration) {
            throw CancellationException("Delivery scope generation changed")
        }
    }

    private fun requireSnapshotOwner(snapshot: CaptureSnapshot) {
        require(snapshot.context.owner.sameIdentity(owner)) { "Capture snapshot belongs to another delivery owner" }
    }

    /**
     * withLock releases the mutex even when block throws.
     */
    private suspend fun <T> serialized(block: suspend () -> T): T = mutex.withLock {
        block()
    }
}

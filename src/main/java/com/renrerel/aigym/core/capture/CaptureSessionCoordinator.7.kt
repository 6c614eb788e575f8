package com.renrerel.aigym.core.capture

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaptureSessionCoordinator(
    private val registry: CaptureDeliveryRegistry,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val callerScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val operationMutex = Mutex()

    private val _state = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Empty)
    val state: StateFlow<CaptureSessionState> = _state

    @Volatile private var active: ActiveRecording? = null

    private var deliveryJob: Job? = null

    private var stoppedArtifact: StoppedArtifact? = null

    suspend fun retry(
        owner: CaptureOwner,
        contextId: UUID,
        prescriptionId: UUID,
        ordinal: Int,
        purpose: CapturePurpose,
        clientSetId: String,
    ): CaptureAdvanceOutcome {
        // Checks and launch happen under the lock so two retries cannot both start a delivery; the
        // await runs after the lock is released.
        val task = operationMutex.withLock {
            require(owner.mode == CaptureMode.REAL) { "Capture retry requires a real owner" }
            require(active == null && stoppedArtifact == null) {
                "A capture is recording or awaiting local recovery"
            }
            require(deliveryJob?.isActive != true) { "A capture delivery is still active" }
            val scope = scopeProvider.currentScope()
                ?: throw CancellationException("No current delivery scope")
            require(scope.owner.sameIdentity(owner)) { "Current capture scope has another owner" }
            val owned = registry.real(owner)
            val snapshot = owned.queue.load(clientSetId)
                ?: throw IllegalArgumentException("Capture snapshot does not exist")
            val context = snapshot.context
            require(context.owner.sameIdentity(owner)) { "Capture retry has another owner" }
            require(
                context.contextId == contextId &&
                    context.prescriptionId == prescriptionId,
            ) { "Capture retry linkage changed" }
            require(
                context.ordinal == ordinal &&
                    context.purpose == purpose,
            ) { "Capture retry target changed" }
            // A fresh token identifies this attempt; the state updates and the final clear below
            // are all keyed to it.
            val token = UUID.randomUUID()
            setVisibleDelivery(token)
            updateState(CaptureSessionState.Delivering(context))
            val deliveryScope = scope
            // The delivery is a child of callerScope, so cancelling the coroutine awaiting it does
            // not cancel the delivery itself.
            val delivery = callerScope.async(ioDispatcher) {
                owned.queue.deliver(context)
            }
            deliveryJob = delivery
            RetryTask(token, context, deliveryScope.sessionGeneration, delivery)
        }
        return try {
            val result = task.delivery.await()
            // Scope and visible delivery are checked again because either may have changed while
            // awaiting without the lock.
            requireRetryScope(owner, task.sessionGeneration)
            requireVisibleDelivery(task.token)
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.Delivered(task.context, result),
            )
            result
        } catch (error: CancellationException) {
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.DeliveryFailed(task.context, "Cancelled"),
            )
            throw error
        } catch (error: Throwable) {
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.DeliveryFailed(
                    task.context,
                    error.javaClass.simpleName,
                ),
            )
            throw error
        } finally {
            // Cleared with this attempt's token whether the delivery succeeded, failed or was
            // cancelled.
            clearVisibleDelivery(task.token)
        }
    }
}

package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Schedules and runs capture deliveries, and keeps the active recording, the published state and
// the visible delivery token in step.
class CaptureSessionCoordinator internal constructor(
  private val callerScope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher
) {
  private val mutableState = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)
  private val mutableLiveFeedback = MutableStateFlow(LiveCaptureFeedbackSnapshot())
  val state: StateFlow<CaptureSessionState> = mutableState
  private val stateMutex = Mutex()
  private val feedbackPublicationLock = Any()
  @Volatile private var active: ActiveRecording? = null
  private var visibleDeliveryToken: UUID? = null
  private var deliveryJob: Job? = null

  private suspend fun scheduleDelivery(
    token: UUID,
    services: RealCaptureServices,
    context: CaptureContext
  ) {
    // Only one delivery may run at a time; a second call while the job is active throws
    // IllegalStateException.
    check(deliveryJob?.isActive != true) { "A capture delivery is still active" }
    setVisibleDelivery(token)
    deliveryJob = callerScope.launch(ioDispatcher) {
      updateStateIfCurrent(token, CaptureSessionState.Delivering(context))
      try {
        val outcome = services.delivery.deliver(context)
        updateStateIfCurrent(token, CaptureSessionState.Delivered(context, outcome))
      } catch (cancellation: CancellationException) {
        // Cancellation is recorded as a failed delivery rather than rethrown.
        updateStateIfCurrent(token, CaptureSessionState.DeliveryFailed(context, "Cancelled"))
      } catch (error: Throwable) {
        // Only the exception's simple class name is published, not its message.
        updateStateIfCurrent(token, CaptureSessionState.DeliveryFailed(context, error.javaClass.simpleName))
      } finally {
        // Clears the visible token only if it is still this delivery's, so a newer delivery's
        // token survives.
        clearVisibleDelivery(token)
      }
    }
  }

  private suspend fun updateState(next: CaptureSessionState) {
    stateMutex.withLock { mutableState.value = next }
  }
  private fun installActiveRecording(recording: ActiveRecording) {
    // The recording and the feedback reset change under one lock, so a reader never pairs the new
    // recording with old feedback.
    synchronized(feedbackPublicationLock) {
      active = recording
      mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
    }
  }
  private fun currentActiveRecording(): ActiveRecording? {
    synchronized(feedbackPublicationLock) { return active }
  }

  private fun removeActiveRecording(
    expected: ActiveRecording,
    resetFeedback: Boolean
  ): Boolean {
    synchronized(feedbackPublicationLock) {
      // Identity check: if another recording has been installed since, it is left in place and
      // false is returned.
      if (active !== expected) return false
      active = null
      if (resetFeedback) mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
      return true
    }
  }

  private fun takeActiveRecording(resetFeedback: Boolean): ActiveRecording? {
    synchronized(feedbackPublicationLock) {
      val current = active
      // Clears the slot even when it is already empty; the result is then null.
      active = null
      if (resetFeedback) mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
      return current
    }
  }

  private fun resetLiveFeedback() {
    synchronized(feedbackPublicationLock) {
      mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
    }
  }
  private suspend fun setVisibleDelivery(token: UUID) {
    stateMutex.withLock { visibleDeliveryToken = token }
  }

  // A null token clears whichever delivery is visible.
  private suspend fun clearVisibleDelivery(token: UUID? = null) {
    stateMutex.withLock { if (token == null || visibleDeliveryToken == token) visibleDeliveryToken = null }
  }

  private suspend fun requireVisibleDelivery(token: UUID) {
    stateMutex.withLock {
      // Thrown as a cancellation so the calling coroutine unwinds as if cancelled.
      if (visibleDeliveryToken != token) throw CancellationException("Capture delivery was invalidated")
    }
  }

}

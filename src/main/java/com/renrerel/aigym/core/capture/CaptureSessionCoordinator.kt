package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

internal class CaptureSessionCoordinator(
    private val registry: CaptureDeliveryRegistry,
    private val input: PhysicalCaptureInputSource,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val callerScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val screenAwake: CaptureStartRequest.ScreenAwakeController? = null,
) {
    private val operationMutex = Mutex()
    private val stateMutex = Mutex()
    /**
     * Starts as Idle, so a new collector gets a state before any recording begins.
     */
    private val mutableState = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)
    private val feedbackPublicationLock = Any()
    private val mutableLiveFeedback = MutableStateFlow(LiveCaptureFeedbackSnapshot())

    /**
     * Volatile so a thread reading the current recording sees the latest assignment without
     * holding either mutex.
     */
    @Volatile
    private var active: ActiveRecording? = null

    private var deliveryJob: Job? = null
    private var readinessJob: Job? = null
    private var stoppedArtifact: StoppedArtifact? = null
    private var visibleDeliveryToken: UUID? = null

    /**
     * Read-only views: only this class can publish new states or feedback snapshots.
     */
    val state: StateFlow<CaptureSessionState> = mutableState.asStateFlow()
    val liveFeedback: StateFlow<LiveCaptureFeedbackSnapshot> = mutableLiveFeedback.asStateFlow()
}

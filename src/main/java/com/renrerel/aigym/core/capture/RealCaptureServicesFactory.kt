/*
 * Builds the real capture services for one owner. It rejects non-real owners and rebuilds a
 * canonical real owner. It then wires private files, a delivery queue over those files, and a
 * delivery owner. That owner's transport uses the shared HTTP client, and its scope comes from the
 * session store and the resolved scope.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.core.network.RealRawSetUploadBoundary
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.directcalibration.RealDirectCalibrationBoundary
import com.renrerel.aigym.feature.home.context.RealHomeContextApi
import com.renrerel.aigym.feature.program.RealProgramAssessmentBoundary
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxBoundary
import java.nio.file.Path

class RealCaptureServicesFactory(
    private val filesDirectory: Path,
    private val client: HttpApiClient,
    private val sessions: SessionStore,
    private val resolvedScope: ResolvedCaptureScopeProvider,
) {
    fun create(owner: CaptureOwner): RealCaptureServices {
        require(owner.mode == CaptureMode.REAL) { "Real capture services reject demo owner" }
        // Rebuilt from the account and athlete ids with REAL mode; the files, queue, delivery and
        // result all receive this value, not the caller's owner.
        val canonical = CaptureOwner(
            owner.canonicalAccountId,
            owner.canonicalAthleteId,
            CaptureMode.REAL,
        )
        val files = CapturePrivateFiles(filesDirectory, canonical)
        // The queue receives the same files instance created just above.
        val queue = CaptureDeliveryQueue(canonical, files)
        val delivery = CaptureDeliveryOwner<CaptureAdvanceOutcome>(
            owner = canonical,
            queue = queue,
            transport = RealCaptureDeliveryTransport(
                RealRawSetUploadBoundary(client),
                RealHomeContextApi(client),
                RealDirectCalibrationBoundary(client),
                RealRepMaxBoundary(client),
                RealProgramAssessmentBoundary(client),
            ),
            scopeProvider = CaptureSessionScopeProvider(
                sessions,
                resolvedScope,
            ),
        )
        return RealCaptureServices(canonical, files, queue, delivery)
    }
}

/*
 * Builds a capture recorder that writes to the artifact path for the request's client set, using
 * the readiness authority's pair.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureRecorder

internal fun createPhysicalRecorder(
    services: RealCaptureServices,
    request: CaptureStartRequest,
    readiness: PhysicalCaptureReadiness,
): CaptureRecorder =
    CaptureRecorder(
        services.files.artifactPath(request.uploadMetadata.clientSetId),
        readiness.authority.pair,
    )

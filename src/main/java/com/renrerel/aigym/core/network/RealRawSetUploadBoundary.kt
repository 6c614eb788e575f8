/*
 * Uploads a raw set over HTTP as an authenticated multipart POST to /api/v1/sets. It first
 * validates the metadata and the generated file name. It then builds the form: required fields,
 * optional fields only when they are present, and finally the tab-separated file part. The request
 * is bound to the caller's session generation and has a 20-second timeout. The reply's set_id is
 * checked to be a canonical UUID before it is returned.
 */
package com.renrerel.aigym.core.network

import java.util.UUID

public class RealRawSetUploadBoundary(
    private val client: HttpApiClient,
) : RawSetUploadBoundary {
    override suspend fun upload(
        metadata: RawSetUploadMetadata,
        fileName: String,
        bytes: ByteArray,
        expectedSessionGeneration: Long,
    ): String {
        // Both checks run before the form is built, so rejected input never reaches the network.
        metadata.requireValid()
        requireGeneratedFileName(fileName)
        val form = MultipartForm()
            .field("exercise_type", metadata.exerciseType.name)
            .field("weight", metadata.weight)
            .field("kit_id", metadata.kitId)
            .field("client_set_id", metadata.clientSetId)
            .field("athlete_id", metadata.athleteId)
        // Absent optional ids are left out of the form rather than sent as empty fields.
        metadata.liveCaptureId?.let { form.field("live_capture_id", it) }
        metadata.measurementSessionId?.let { form.field("measurement_session_id", it) }
        metadata.prescriptionId?.let { form.field("prescription_id", it) }
        metadata.soloContextId?.let { form.field("solo_context_id", it) }
        metadata.soloContractVersion?.let { form.field("solo_contract_version", it) }
        metadata.trainingSessionId?.let { form.field("training_session_id", it) }
        metadata.vbtCalibrationId?.let { form.field("vbt_calibration_id", it) }
        metadata.vbtDirectCalibrationId?.let {
            form.field("vbt_direct_calibration_id", it)
        }
        metadata.vbtRepMaxAttemptId?.let {
            form.field("vbt_rep_max_attempt_id", it)
        }
        metadata.setOrdinal?.let { form.field("set_ordinal", it.toString()) }
        metadata.setOrigin?.let { form.field("set_origin", it.name) }
        metadata.setType?.let { form.field("set_type", it.name) }
        // The flag is sent only when it is true, so the server sees false as the field being
        // absent.
        if (metadata.sensorCheckDegraded) {
            form.field("sensor_check_degraded", "true")
        }
        form.file(
            name = "file",
            fileName = fileName,
            contentType = "text/tab-separated-values",
            bytes = bytes,
        )
        return client.request(
            method = "POST",
            path = "/api/v1/sets",
            body = form.bytes(),
            contentType = form.contentType(),
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = RawSetUploadAcknowledgement.serializer(),
            timeoutMillis = 20_000,
        ).requireValid().setId
    }

    private fun requireGeneratedFileName(fileName: String) {
        // The file name goes into the file part's header, where a CR, LF or quote could break the
        // multipart framing.
        require(!fileName.contains('\r') && !fileName.contains('\n') && !fileName.contains('"')) {
            "unsafe file name"
        }
        // Accepts 8-4-4-4-12 hex groups plus .csv, e.g. 123e4567-e89b-12d3-a456-426614174000.csv;
        // any other shape or extension fails.
        require(GENERATED_FILE_NAME.matches(fileName)) {
            "file name must be UUID.csv"
        }
        // The regex has already fixed the shape, so this parse cannot fail; it confirms the
        // canonical form regardless of case.
        val candidate = fileName.removeSuffix(".csv")
        val canonical = UUID.fromString(candidate).toString()
        require(canonical.equals(candidate, ignoreCase = true)) {
            "file name must contain a UUID"
        }
    }

    private companion object {
        val GENERATED_FILE_NAME = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{12}\\.csv$",
        )
    }
}

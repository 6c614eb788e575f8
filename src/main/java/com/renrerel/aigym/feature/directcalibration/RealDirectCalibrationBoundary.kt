/*
 * Implements DirectCalibrationBoundary over HttpApiClient. Each operation encodes its request body
 * as JSON when it has one, sends an authenticated call to an ApiPaths route with the caller's
 * session generation, and reads a DirectCalibrationRead back. Preview results pass through
 * requirePreview, and all other results pass through requirePersisted. Every call runs inside get,
 * which turns an IllegalArgumentException raised in its block into an ApiException carrying
 * ApiError.InvalidResponse.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * json defaults to the default Json instance and is used here only to encode request bodies;
 * responses are read through the serializer handed to the client.
 */
class RealDirectCalibrationBoundary(
  private val client: HttpApiClient,
  private val json: Json = Json,
) : DirectCalibrationBoundary {
  /**
   * generation is forwarded unchanged as expectedSessionGeneration; this class does not check it
   * itself.
   */
  override suspend fun preview(
    athleteId: String,
    generation: Long,
    request: DirectCalibrationPreviewCreate,
  ) = get {
    client.request(
      "POST",
      ApiPaths.previewDirectCalibration(athleteId),
      json.encodeToString(DirectCalibrationPreviewCreate.serializer(), request).encodeToByteArray(),
      "application/json",
      authenticated = true,
      serializer = DirectCalibrationRead.serializer(),
      expectedSessionGeneration = generation,
    ).requirePreview()
  }

  override suspend fun start(
    athleteId: String,
    generation: Long,
    request: DirectCalibrationStartCreate,
  ) = get {
    client.request(
      "POST",
      ApiPaths.directCalibrations(athleteId),
      json.encodeToString(DirectCalibrationStartCreate.serializer(), request).encodeToByteArray(),
      "application/json",
      authenticated = true,
      serializer = DirectCalibrationRead.serializer(),
      expectedSessionGeneration = generation,
    ).requirePersisted()
  }

  override suspend fun active(athleteId: String, generation: Long) = get {
    // The serializer is nullable, so a JSON null decodes to null and the safe call skips
    // requirePersisted, returning null to the caller.
    client.request(
      "GET",
      ApiPaths.activeDirectCalibration(athleteId),
      authenticated = true,
      serializer = DirectCalibrationRead.serializer().nullable,
      expectedSessionGeneration = generation,
    )?.requirePersisted()
  }

  override suspend fun complete(
    athleteId: String,
    generation: Long,
    runId: String,
    request: DirectCalibrationRevisionCreate,
  ) = get {
    client.request(
      "POST",
      ApiPaths.completeDirectCalibration(athleteId, runId),
      json.encodeToString(DirectCalibrationRevisionCreate.serializer(), request).encodeToByteArray(),
      "application/json",
      authenticated = true,
      serializer = DirectCalibrationRead.serializer(),
      expectedSessionGeneration = generation,
    ).requirePersisted()
  }

  /**
   * Sends the same DirectCalibrationRevisionCreate body as complete; only the route built from
   * athleteId and runId differs.
   */
  override suspend fun discardLastSet(
    athleteId: String,
    generation: Long,
    runId: String,
    request: DirectCalibrationRevisionCreate,
  ) = get {
    client.request(
      "POST",
      ApiPaths.discardDirectCalibrationSet(athleteId, runId),
      json.encodeToString(DirectCalibrationRevisionCreate.serializer(), request).encodeToByteArray(),
      "application/json",
      authenticated = true,
      serializer = DirectCalibrationRead.serializer(),
      expectedSessionGeneration = generation,
    ).requirePersisted()
  }

  // Failed response validation is reported as an invalid API response.
  private suspend fun <T> get(block: suspend () -> T): T =
    try {
      // The catch covers the whole block, so an IllegalArgumentException from encoding, from the
      // client call or from the require checks is reported the same way.
      block()
    } catch (_: IllegalArgumentException) {
      throw ApiException(ApiError.InvalidResponse(null))
    }
}

/*
 * Persists measurement session lists and single-session details as JSON files under root, one list
 * file per scope and one detail file per scope and session. Demo scopes are never written and
 * always load as null. File names come from a SHA-256 hex of account and athlete, so those ids
 * never appear in names. Loads check that the stored data matches the scope and throw on a
 * mismatch.
 */
package com.renrerel.aigym.feature.measurement

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MeasurementPresentationCache(
    private val root: Path,
    private val json: Json = Json { encodeDefaults = true },
) {
    // Overwrites any earlier list for the scope; the record keeps account and athlete ids for the
    // check in loadList.
    fun saveList(scope: MeasurementScope, sessions: List<MeasurementSessionRead>) {
        if (scope.isDemo) return
        Files.createDirectories(root)
        Files.write(
            listPath(scope),
            json.encodeToString(
                ListRecord.serializer(),
                ListRecord(scope.accountId, scope.athleteId, sessions),
            ).encodeToByteArray(),
        )
    }

    // Returns null when no file exists; a file for another scope, or one holding a session that
    // fails requireValid, makes this throw instead of returning it.
    fun loadList(scope: MeasurementScope): List<MeasurementSessionRead>? {
        if (scope.isDemo || !Files.exists(listPath(scope))) return null
        val record = json.decodeFromString(ListRecord.serializer(), Files.readAllBytes(listPath(scope)).decodeToString())
        require(record.accountId == scope.accountId && record.athleteId == scope.athleteId)
        record.sessions.forEach { it.requireValid(scope.athleteId) }
        return record.sessions
    }

    // Runs the same requireValid check that loadDetail applies before anything is written.
    fun saveDetail(scope: MeasurementScope, session: MeasurementSessionRead) {
        if (scope.isDemo) return
        session.requireValid(scope.athleteId)
        Files.createDirectories(root)
        Files.write(
            detailPath(scope, session.id),
            json.encodeToString(MeasurementSessionRead.serializer(), session).encodeToByteArray(),
        )
    }

    // Rejects a non-canonical id before building a path, then requires the stored id to equal the
    // requested one.
    fun loadDetail(scope: MeasurementScope, id: String): MeasurementSessionRead? =
        if (scope.isDemo || !canonicalMeasurementUuid(id) || !Files.exists(detailPath(scope, id))) null else
            json.decodeFromString(MeasurementSessionRead.serializer(), Files.readAllBytes(detailPath(scope, id)).decodeToString())
                .requireValid(scope.athleteId).also { require(it.id == id) }

    private fun listPath(scope: MeasurementScope): Path = root.resolve("${key(scope)}.list.json")
    private fun detailPath(scope: MeasurementScope, id: String): Path = root.resolve("${key(scope)}-$id.detail.json")

    // The colon separates the two ids, and each digest byte becomes two lowercase hex digits,
    // giving 64 characters; for example, byte 0x0a becomes "0a".
    private fun key(scope: MeasurementScope): String =
        MessageDigest.getInstance("SHA-256").digest("${scope.accountId}:${scope.athleteId}".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    @Serializable
    private data class ListRecord(
        val accountId: String,
        val athleteId: String,
        val sessions: List<MeasurementSessionRead>,
    )
}

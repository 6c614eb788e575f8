/*
 * Declares scope-keyed storage for verified binding records, plus helpers an implementation can
 * use. These are a partition name per account and athlete, the binding checks the store applies,
 * lenient JSON decoding, unwrapped Base64, and an AES-GCM key held in the Android Keystore. The
 * key is looked up by alias and generated only when absent, so repeated calls reuse one key.
 */
package com.renrerel.aigym.feature.sensors

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.renrerel.aigym.feature.home.context.SensorBindingRead

import java.security.KeyStore
import java.time.OffsetDateTime
import java.util.UUID

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import kotlinx.serialization.json.Json

interface VerifiedSensorBindingCache {
    fun load(scope: SensorsScope): VerifiedSensorBindingCacheRecord?
    fun save(scope: SensorsScope, record: VerifiedSensorBindingCacheRecord): Boolean
    fun clear(scope: SensorsScope): Boolean
}

/**
 * Account a and athlete b give "a.b". The session generation is not part of the name.
 */
fun verifiedSensorBindingCachePartition(scope: SensorsScope): String = "${scope.accountId}.${scope.athleteId}"

internal fun requireBindingValid(binding: SensorBindingRead) {
    require(binding.sensorKitId == UUID.fromString(binding.sensorKitId).toString())
    require(binding.revision >= 1)
    require(binding.leftSensorSerial.isNotBlank() && binding.rightSensorSerial.isNotBlank())
    OffsetDateTime.parse(binding.verifiedAt)
}

/**
 * Any decoding failure yields null, so an unreadable record reads as no record instead of
 * throwing.
 */
internal fun Json.decode(plainText: String): VerifiedSensorBindingCacheRecord? =
    try {
        decodeFromString<VerifiedSensorBindingCacheRecord>(plainText)
    } catch (e: Exception) {
        null
    }

internal fun Json.encode(record: VerifiedSensorBindingCacheRecord): String =
    encodeToString(record)

/**
 * NO_WRAP keeps the output on one line with no newline characters.
 */
internal fun ByteArray.encodeBase64(): String =
    Base64.encodeToString(this, Base64.NO_WRAP)

internal fun String.decodeBase64(): ByteArray =
    Base64.decode(this, Base64.NO_WRAP)

internal fun verifiedSensorBindingAesGcmKey(alias: String): SecretKey {
    // Returns the existing key when the alias already holds one.
    val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    // The generated key is limited to encryption and decryption in GCM mode with no padding.
    generator.init(
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build(),
    )
    return generator.generateKey()
}

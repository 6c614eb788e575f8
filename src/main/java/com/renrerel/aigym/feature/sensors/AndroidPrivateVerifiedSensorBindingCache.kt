/*
 * Stores one verified sensor binding record per scope in app-private SharedPreferences, encrypted
 * with AES/GCM. save checks the record against the scope, encodes it as JSON and encrypts it. It
 * then writes the Base64 IV and ciphertext under two keys derived from the scope's partition. load
 * reverses this: it reads both keys, decrypts with the stored IV, decodes the record and checks it
 * against the scope. A failure in load gives null and a failure in save gives false, so callers
 * see a cache miss or a failed write, not an exception.
 */
package com.renrerel.aigym.feature.sensors

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json

/** Encrypted at rest with an AES/GCM key. */
class AndroidPrivateVerifiedSensorBindingCache(
    context: Context,
) : VerifiedSensorBindingCache {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    override fun load(scope: SensorsScope): VerifiedSensorBindingCacheRecord? {
        return try {
            val envelope = envelopeFor(scope) ?: return null
            if (!envelope.isComplete()) return null
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    GCMParameterSpec(TAG_BITS, envelope.iv.decodeBase64()),
                )
            }
            val clearText = cipher.doFinal(envelope.cipherText.decodeBase64()).decodeToString()
            // If decoding yields null, the safe call skips the scope check and load returns null.
            codec.decode(clearText)?.requireValidFor(scope)
        } catch (_: Exception) {
            null
        }
    }

    override fun save(scope: SensorsScope, record: VerifiedSensorBindingCacheRecord): Boolean {
        return try {
            // The scope check runs before encryption, so a mismatched record is not written, and a
            // thrown check makes save return false.
            record.requireValidFor(scope)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // No IV is supplied, so the cipher picks one; it is read back from cipher.iv and
                // stored because decryption needs it.
                init(Cipher.ENCRYPT_MODE, key())
            }
            val cipherText = cipher.doFinal(codec.encode(record).encodeToByteArray())
            val envelope = VerifiedSensorBindingEncryptedEnvelope(
                iv = cipher.iv.encodeBase64(),
                cipherText = cipherText.encodeBase64(),
            )
            // Returns the result of commit, which writes both strings synchronously in one edit.
            saveEnvelope(scope, envelope)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Both halves are removed in one synchronous commit, and its success flag is returned.
     */
    override fun clear(scope: SensorsScope): Boolean =
        preferences.edit()
            .remove(ivKey(scope))
            .remove(cipherTextKey(scope))
            .commit()

    private fun envelopeFor(scope: SensorsScope): VerifiedSensorBindingEncryptedEnvelope? {
        val iv = preferences.getString(ivKey(scope), null)
        val cipherText = preferences.getString(cipherTextKey(scope), null)
        if (iv == null && cipherText == null) return null
        // A pair with only one half cannot be decrypted, so it is treated the same as having no
        // entry.
        if (iv == null || cipherText == null) return null
        return VerifiedSensorBindingEncryptedEnvelope(iv, cipherText)
    }

    private fun saveEnvelope(
        scope: SensorsScope,
        envelope: VerifiedSensorBindingEncryptedEnvelope,
    ): Boolean =
        preferences.edit()
            .putString(ivKey(scope), envelope.iv)
            .putString(cipherTextKey(scope), envelope.cipherText)
            .commit()

    private fun ivKey(scope: SensorsScope): String =
        "${verifiedSensorBindingCachePartition(scope)}.iv"

    private fun cipherTextKey(scope: SensorsScope): String =
        "${verifiedSensorBindingCachePartition(scope)}.ciphertext"

    private fun key(): SecretKey = verifiedSensorBindingAesGcmKey(KEY_ALIAS)

    private companion object {
        val codec = Json {
            // Unknown JSON keys are rejected rather than skipped, so a payload with extra fields
            // fails to decode and load returns null.
            ignoreUnknownKeys = false
        }
        const val PREFERENCES = "private_verified_sensor_binding"
        const val KEY_ALIAS = "com.renrerel.aigym.verified-sensor-binding.aesgcm.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        // Used only to build the GCM spec when decrypting.
        const val TAG_BITS = 128
    }
}

/*
 * Stores one verified identity record, tied to a binding string, as AES-GCM ciphertext in a
 * private SharedPreferences file, using a key from androidKeystoreAesGcmKey. write validates each
 * field, joins the fields into a newline-separated record, encrypts it under an IV the cipher
 * chooses, and commits the IV and ciphertext together. read reverses this: it returns Empty when
 * neither value is stored, and Unreadable for a half-present pair, a decryption or parsing
 * failure, or an invalid field. clear wipes the file. All three run on Dispatchers.IO, let
 * cancellation propagate and wrap other failures in CredentialVaultException.
 */
package com.renrerel.aigym.core.session

import android.content.Context
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecureVerifiedIdentityCache(context: Context) : VerifiedIdentityCache {
    private val preferences = context.getSharedPreferences(
        "private_verified_identity",
        Context.MODE_PRIVATE,
    )

    override suspend fun read(): IdentityCacheRead = withContext(Dispatchers.IO) {
        try {
            val encodedIv = preferences.getString(KEY_IV, null)
            val encodedCiphertext = preferences.getString(KEY_CIPHERTEXT, null)
            when {
                // Neither value stored means nothing was written or clear ran, which is a normal
                // empty state rather than an error.
                encodedIv == null && encodedCiphertext == null -> IdentityCacheRead.Empty
                // One value without the other cannot be decrypted, so it is reported as unreadable
                // with no cause attached.
                encodedIv == null || encodedCiphertext == null ->
                    IdentityCacheRead.Unreadable()
                else -> {
                    val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                        init(
                            Cipher.DECRYPT_MODE,
                            key(),
                            GCMParameterSpec(TAG_BITS, encodedIv.decodeBase64()),
                        )
                    }
                    decodeRecord(
                        cipher.doFinal(encodedCiphertext.decodeBase64()).decodeToString(),
                    )
                }
            }
        } catch (error: CancellationException) {
            // Rethrown first so that coroutine cancellation is not turned into an Unreadable
            // result.
            throw error
        } catch (error: Exception) {
            IdentityCacheRead.Unreadable(CredentialVaultException(error))
        }
    }

    override suspend fun write(
        binding: String,
        identity: VerifiedIdentity,
    ) = withContext<Unit>(Dispatchers.IO) {
        try {
            // Fields are checked before encryption because an embedded newline would split into
            // extra fields that decodeRecord rejects.
            requireEncodable(binding)
            requireEncodable(identity.accountId)
            requireEncodable(identity.athleteId)
            val plaintext = encodeRecord(binding, identity).encodeToByteArray()
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // No IV is passed, so the cipher generates one; it is read from cipher.iv and
                // stored beside the ciphertext.
                init(Cipher.ENCRYPT_MODE, key())
            }
            val ciphertext = cipher.doFinal(plaintext)
            // commit, unlike apply, reports a failed write synchronously as false.
            val committed = preferences.edit()
                .putString(KEY_IV, cipher.iv.encodeBase64())
                .putString(KEY_CIPHERTEXT, ciphertext.encodeBase64())
                .commit()
            if (!committed) throw CredentialVaultException()
        } catch (error: CancellationException) {
            throw error
        } catch (error: CredentialVaultException) {
            // Passed through unchanged so that validation and commit failures are not wrapped
            // twice.
            throw error
        } catch (error: Exception) {
            throw CredentialVaultException(error)
        }
    }

    override suspend fun clear() {
        withContext<Unit>(Dispatchers.IO) {
            try {
                // Clearing the whole file removes both the IV and the ciphertext in one commit.
                if (!preferences.edit().clear().commit()) {
                    throw CredentialVaultException()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: CredentialVaultException) {
                throw error
            } catch (error: Exception) {
                throw CredentialVaultException(error)
            }
        }
    }

    // Record layout: schema, binding, account id, athlete id, verification time, one per line.
    private fun decodeRecord(plaintext: String): IdentityCacheRead {
        val fields = plaintext.split('\n')
        // Example: "aigym.verified-identity.v1\nb\na\nt\n42" splits into exactly five fields and
        // passes; any other field count or schema string is unreadable.
        if (fields.size != 5 || fields[0] != SCHEMA_VERSION) {
            return IdentityCacheRead.Unreadable()
        }
        val (
            _,
            binding,
            accountId,
            athleteId,
            verifiedRawMilliseconds,
        ) = fields
        // A non-numeric timestamp, or a negative one in the check below, also makes the record
        // unreadable.
        val verifiedAtMilliseconds = verifiedRawMilliseconds.toLongOrNull()
            ?: return IdentityCacheRead.Unreadable()
        if (
            !isEncodable(binding) ||
            !isEncodable(accountId) ||
            !isEncodable(athleteId) ||
            verifiedAtMilliseconds < 0L
        ) {
            return IdentityCacheRead.Unreadable()
        }
        return IdentityCacheRead.Verified(
            binding,
            VerifiedIdentity(accountId, athleteId, verifiedAtMilliseconds),
        )
    }

    private fun encodeRecord(binding: String, identity: VerifiedIdentity): String = listOf(
        SCHEMA_VERSION,
        binding,
        identity.accountId,
        identity.athleteId,
        identity.verifiedAtMillis.toString(),
    ).joinToString("\n")

    private fun requireEncodable(value: String) {
        if (!isEncodable(value)) throw CredentialVaultException()
    }

    private fun isEncodable(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= MAX_FIELD_LENGTH &&
            value.none { it == '\n' || it == '\r' }

    private fun key(): SecretKey = androidKeystoreAesGcmKey(IDENTITY_KEY_ALIAS)

    private companion object {
        const val KEY_IV = "identity_iv"
        const val KEY_CIPHERTEXT = "identity_ciphertext"
        const val SCHEMA_VERSION = "aigym.verified-identity.v1"
        const val IDENTITY_KEY_ALIAS = "com.renrerel.aigym.identity.aesgcm.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val MAX_FIELD_LENGTH = 256
    }
}

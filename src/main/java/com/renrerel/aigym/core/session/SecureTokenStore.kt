/*
 * Keeps one session in private SharedPreferences, either as an AES-GCM encrypted token with its
 * epoch or as a demo flag with its epoch, and reports which shape it finds. Each write puts all
 * its fields in one editor and commits them together, so the token, its IV and the epoch change as
 * a unit. The epoch tags who owns the session, and clearIfOwnedBy wipes it only while the tag
 * still matches. All work runs on Dispatchers.IO and cancellation is rethrown. Other failures
 * become CredentialVaultException, which the writes throw and read wraps in Unavailable.
 */
package com.renrerel.aigym.core.session

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecureTokenStore(
    context: Context
) : CredentialVault {

    private val preferences: SharedPreferences = context.getSharedPreferences(
        "private_session",
        Context.MODE_PRIVATE
    )

    override suspend fun read(): VaultRead = withContext(Dispatchers.IO) {
        try {
            val demoMode = preferences.getBoolean(KEY_DEMO_MODE, false)
            val encodedIv = preferences.getString(KEY_TOKEN_IV, null)
            val encodedCiphertext = preferences.getString(KEY_TOKEN_CIPHERTEXT, null)
            // NO_EPOCH (Long.MIN_VALUE) stands for a missing epoch, so a stored epoch equal to
            // Long.MIN_VALUE reads as absent.
            val epoch = preferences.getLong(KEY_EPOCH, NO_EPOCH)

            when {
                // writeDemo clears everything before it writes, so a valid demo session has the
                // flag and an epoch but no token fields.
                demoMode && encodedIv == null && encodedCiphertext == null && epoch != NO_EPOCH ->
                    VaultRead.Demo(epoch)

                // A demo flag with a token field left over, or with no epoch, is inconsistent and
                // is reported rather than guessed.
                demoMode -> VaultRead.Unavailable(CredentialVaultException())
                encodedIv == null && encodedCiphertext == null && epoch == NO_EPOCH -> VaultRead.Empty
                // Partial state, such as ciphertext without an IV, gives Unavailable rather than
                // Empty.
                encodedIv == null || encodedCiphertext == null || epoch == NO_EPOCH ->
                    VaultRead.Unavailable(CredentialVaultException())

                else -> {
                    val iv = encodedIv.decodeBase64()
                    val ciphertext = encodedCiphertext.decodeBase64()
                    val cipher = Cipher.getInstance(TRANSFORMATION)
                    // GCM must reuse the IV from encryption; a wrong key or an altered IV or
                    // ciphertext makes doFinal throw, and the catch below turns that into
                    // Unavailable.
                    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
                    VaultRead.RealToken(
                        token = cipher.doFinal(ciphertext).decodeToString(),
                        epoch = epoch
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as Unavailable.
            throw cancellation
        } catch (exception: Exception) {
            VaultRead.Unavailable(CredentialVaultException(exception))
        }
    }

    override suspend fun writeRealToken(token: String, epoch: Long) {
        withContext(Dispatchers.IO) {
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // No IV is passed here, so the cipher makes a fresh one, which is read back from
                // cipher.iv and stored.
                cipher.init(Cipher.ENCRYPT_MODE, key())
                val ciphertext = cipher.doFinal(token.encodeToByteArray())
                // Writing demo_mode as false drops any earlier demo state. commit is synchronous
                // and returns false if the write fails.
                val committed = preferences.edit()
                    .putBoolean(KEY_DEMO_MODE, false)
                    .putLong(KEY_EPOCH, epoch)
                    .putString(KEY_TOKEN_IV, cipher.iv.encodeBase64())
                    .putString(KEY_TOKEN_CIPHERTEXT, ciphertext.encodeBase64())
                    .commit()
                if (!committed) throw CredentialVaultException()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: CredentialVaultException) {
                // Rethrown as is, so that the commit failure is not wrapped a second time.
                throw exception
            } catch (exception: Exception) {
                throw CredentialVaultException(exception)
            }
        }
    }

    override suspend fun writeDemo(epoch: Long) {
        withContext(Dispatchers.IO) {
            try {
                // The editor applies clear() before these puts, so the token and IV are removed
                // and only the flag and epoch remain.
                val committed = preferences.edit()
                    .clear()
                    .putBoolean(KEY_DEMO_MODE, true)
                    .putLong(KEY_EPOCH, epoch)
                    .commit()
                if (!committed) throw CredentialVaultException()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: CredentialVaultException) {
                throw exception
            } catch (exception: Exception) {
                throw CredentialVaultException(exception)
            }
        }
    }

    // Clears the stored session only when it still belongs to the given epoch.
    override suspend fun clearIfOwnedBy(epoch: Long) {
        withContext(Dispatchers.IO) {
            try {
                // Because && short-circuits, nothing is cleared when the epochs differ, and that
                // case passes silently.
                if (preferences.getLong(KEY_EPOCH, NO_EPOCH) == epoch &&
                    !preferences.edit().clear().commit()
                ) {
                    throw CredentialVaultException()
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: CredentialVaultException) {
                throw exception
            } catch (exception: Exception) {
                throw CredentialVaultException(exception)
            }
        }
    }

    /**
     * The key is looked up on each call and is created the first time it is needed.
     */
    private fun key(): SecretKey = androidKeystoreAesGcmKey(KEY_ALIAS)

    private companion object {
        const val KEY_DEMO_MODE = "demo_mode"
        const val KEY_EPOCH = "epoch"
        const val KEY_TOKEN_IV = "token_iv"
        const val KEY_TOKEN_CIPHERTEXT = "token_ciphertext"
        const val KEY_ALIAS = "com.renrerel.aigym.session.aesgcm.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val NO_EPOCH = Long.MIN_VALUE
    }
}

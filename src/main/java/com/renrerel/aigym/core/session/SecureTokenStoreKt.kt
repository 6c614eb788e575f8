/*
 * Base64 helpers without line wrapping, and a lookup that returns the AES key stored under an
 * alias in the Android keystore or generates one limited to GCM with no padding.
 */
@file:JvmName("SecureTokenStoreKt")

package com.renrerel.aigym.core.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val ANDROID_KEY_STORE = "AndroidKeyStore"

internal fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

internal fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

internal fun androidKeystoreAesGcmKey(alias: String): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEY_STORE
    )
    // The key is limited to encrypt and decrypt in GCM mode with no padding, so a cipher using any
    // other mode or padding fails when it is initialised with it.
    generator.init(
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
    )
    return generator.generateKey()
}

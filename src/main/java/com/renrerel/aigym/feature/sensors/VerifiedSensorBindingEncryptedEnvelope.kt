/*
 * Pairs an IV with ciphertext, which counts as complete only when neither is blank.
 */
package com.renrerel.aigym.feature.sensors

data class VerifiedSensorBindingEncryptedEnvelope(
    val iv: String,
    val cipherText: String,
) {
    fun isComplete(): Boolean = iv.isNotBlank() && cipherText.isNotBlank()
}

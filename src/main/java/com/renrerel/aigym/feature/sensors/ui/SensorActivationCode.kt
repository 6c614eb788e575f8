package com.renrerel.aigym.feature.sensors.ui

object SensorActivationCode {
    /**
     * Extracts only a compact credential token from a scanned QR payload.
     *
     * Accepts ASCII letters, digits, '-' and '_' up to [maximumLength] characters;
     * anything else yields null.
     */
    fun fromQrPayload(payload: String?): String? {
        // Null becomes empty and surrounding whitespace is dropped, so " ab-1 " yields "ab-1".
        val cleaned = payload.orEmpty().trim()
        return cleaned.takeIf {
            // The ASCII bound is needed because isLetterOrDigit also accepts non-Latin letters and
            // digits.
            it.isNotEmpty() &&
                it.length <= maximumLength &&
                it.all { character ->
                    character.code <= 0x7f &&
                        (character.isLetterOrDigit() || character == '-' || character == '_')
                }
        }
    }

    private const val maximumLength = 128
}

/*
 * Checks that WeeklyDecimalSerializer reads a decimal held in a JSON string.
 */
package com.renrerel.aigym.feature.home

import java.math.BigDecimal
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WeeklyDecimalSerializerTest {
    @Test
    fun aOneDigitDecimalIsReadAndOneWithoutDigitsIsRejected() {
        // An unchanged week sends its delta as "0".
        assertEquals(BigDecimal.ZERO, Json.decodeFromString(WeeklyDecimalSerializer, "\"0\""))
        // A lone point has no digits and must fail with SerializationException.
        assertThrows(SerializationException::class.java) { Json.decodeFromString(WeeklyDecimalSerializer, "\".\"") }
    }
}

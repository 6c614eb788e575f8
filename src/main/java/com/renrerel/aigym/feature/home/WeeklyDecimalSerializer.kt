/*
 * Maps weekly strength decimals between JSON strings and BigDecimal, so values stay exact instead
 * of going through floating point. Decoding works only through a JSON decoder and accepts strings
 * alone, while encoding always writes plain notation.
 */
package com.renrerel.aigym.feature.home

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

internal object WeeklyDecimalSerializer : KSerializer<java.math.BigDecimal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "WeeklyDecimal",
        PrimitiveKind.STRING,
    )

    override fun deserialize(decoder: Decoder): java.math.BigDecimal {
        // Non-JSON decoders, objects and arrays fail here; JSON null and bare numbers pass this
        // cast but are rejected next because isString is false.
        val primitive = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonPrimitive
            ?: throw SerializationException("Expected decimal string")
        // Only a JSON string in plain decimal notation with at least one digit is accepted.
        if (!primitive.isString || !Regex("(?=.*\\d)[+-]?0*\\d*\\.?\\d*").matches(primitive.content)) {
            throw SerializationException("Expected decimal string")
        }
        // Any string the pattern lets through but BigDecimal still rejects also ends as a
        // SerializationException.
        return primitive.content.toBigDecimalOrNull()
            ?: throw SerializationException("Invalid decimal")
    }

    override fun serialize(encoder: Encoder, value: java.math.BigDecimal) {
        // Plain notation means 1E+3 is written as "1000", which the deserializer's pattern accepts
        // on the way back in.
        encoder.encodeString(value.toPlainString())
    }
}

/*
 * Converts BigDecimal to and from JSON, writing a plain decimal string and reading either a JSON
 * string or number, so digits and scale never pass through a floating-point type.
 */
package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object WireDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("WireDecimal", PrimitiveKind.STRING)

    /**
     * toPlainString avoids exponent notation, so 1E+3 is written as "1000".
     */
    override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())

    override fun deserialize(decoder: Decoder): BigDecimal {
        // Decoders other than JsonDecoder, objects and arrays all end in this exception.
        val primitive = (decoder as? JsonDecoder)
            ?.decodeJsonElement() as? JsonPrimitive
            ?: throw SerializationException("Decimal must be a JSON primitive")
        // An unquoted true or false is rejected here, while a quoted "true" fails at parsing
        // instead.
        if (!primitive.isString && primitive.booleanOrNull != null) {
            throw SerializationException("Decimal must be a JSON number or string")
        }
        // Both 12.50 and "12.50" give 12.50 with scale 2, while NaN or null content throws.
        return primitive.content.toBigDecimalOrNull()
            ?: throw SerializationException("Decimal is not finite")
    }
}

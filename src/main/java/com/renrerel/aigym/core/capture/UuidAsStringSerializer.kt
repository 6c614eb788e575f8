/*
 * Serializes UUIDs as their string form and parses them back through strictUuid.
 */
package com.renrerel.aigym.core.capture

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UuidAsStringSerializer : KSerializer<UUID> {
    /**
     * A primitive STRING descriptor makes formats such as JSON write a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    /**
     * Writes the hyphenated form from UUID.toString, e.g. 123e4567-e89b-12d3-a456-426614174000.
     */
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): UUID = strictUuid(decoder.decodeString())
}

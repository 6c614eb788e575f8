/*
 * Assembles a multipart/form-data body. Calls to field and file append pre-rendered part bytes in
 * call order, and bytes() joins them and adds the closing boundary. The same boundary appears in
 * contentType(), so both must come from one instance.
 */
package com.renrerel.aigym.core.network

import java.io.ByteArrayOutputStream
import java.util.UUID

class MultipartForm(private val boundary: String = "aigym-${UUID.randomUUID()}") {
    private val parts = mutableListOf<ByteArray>()

    /**
     * The boundary is limited to 1–70 letters, digits, underscores or hyphens, so it can appear
     * unquoted in the Content-Type header.
     */
    init { require(Regex("^[A-Za-z0-9_-]{1,70}$").matches(boundary)) { "invalid multipart boundary" } }

    fun field(name: String, value: String): MultipartForm = apply {
        requireToken(name); requireSafe(value)
        parts += "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".encodeToByteArray()
    }

    fun file(name: String, fileName: String, contentType: String, bytes: ByteArray): MultipartForm = apply {
        requireToken(name); requireSafe(fileName); requireSafe(contentType)
        parts += "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\nContent-Type: $contentType\r\n\r\n".encodeToByteArray()
        parts += bytes
        parts += "\r\n".encodeToByteArray()
    }

    fun contentType(): String = "multipart/form-data; boundary=$boundary"

    fun bytes(): ByteArray = ByteArrayOutputStream().use { out ->
        parts.forEach(out::write)
        out.write("--$boundary--\r\n".encodeToByteArray())
        out.toByteArray()
    }

    private fun requireToken(value: String) = require(Regex("^[A-Za-z0-9_-]+$").matches(value)) { "invalid multipart field name" }
    /**
     * Rejects CR, LF and double quotes, which could end a header line or a quoted value early.
     */
    private fun requireSafe(value: String) = require('\r' !in value && '\n' !in value && '"' !in value) { "unsafe multipart header value" }
}

/*
 * Builds a form-urlencoded body, percent-encoding each key and value as UTF-8 and joining the
 * pairs with &.
 */
package com.renrerel.aigym.core.network

import java.net.URLEncoder

object FormUrlEncoder {
    fun encode(fields: List<Pair<String, String>>): ByteArray =
        fields.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
}

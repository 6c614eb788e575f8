// Stand-in for Android's HTTP stack on the JVM: Android's HttpURLConnection sends PATCH, the JDK's
// refuses it ("Invalid HTTP method"). install() lets the JDK's connection send PATCH in its place of
// TRACE, which the app never sends, so the app's profile save runs unchanged under Robolectric.
// Needs --add-opens java.base/java.net=ALL-UNNAMED (surefire's argLine).
package com.renrerel.aigym.stubs

import java.net.HttpURLConnection

object JvmHttpPatch {
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}

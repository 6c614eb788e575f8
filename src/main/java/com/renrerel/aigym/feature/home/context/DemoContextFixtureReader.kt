/*
 * Returns a fixture's text for a path; may suspend.
 */
package com.renrerel.aigym.feature.home.context

fun interface DemoContextFixtureReader {
    suspend fun read(path: String): String
}

/*
 * Supplies raw fixture text by name, such as historyPage or benchApplicable.
 */
package com.renrerel.aigym.feature.history

import java.io.IOException

fun interface DemoHistoryFixtureReader {
    @Throws(IOException::class)
    fun read(name: String): String
}

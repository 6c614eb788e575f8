/*
 * Reads a whole asset file through the application context's AssetManager as UTF-8 text; `use`
 * closes the stream even when reading throws.
 */
package com.renrerel.aigym.core.app

import android.content.Context
import com.renrerel.aigym.feature.home.context.DemoContextFixtureReader

internal class DemoContextFixtureAssetReader(private val context: Context) : DemoContextFixtureReader {
    override suspend fun read(fileName: String): String = context.applicationContext.assets
        .open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
}

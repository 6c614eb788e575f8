/*
 * Supplies fixture text by name; as a fun interface, a lambda can implement it.
 */
package com.renrerel.aigym.feature.progress

import java.io.IOException

fun interface DemoProgressFixtureReader { @Throws(IOException::class) fun read(name: String): String }

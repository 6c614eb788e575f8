/*
 * Shared Json decoder; input carrying a key the model lacks fails decoding.
 */
@file:JvmName("DemoProgressBoundaryKt")

package com.renrerel.aigym.feature.progress

import kotlinx.serialization.json.Json

internal val json = Json { ignoreUnknownKeys = false }

/*
 * Backend base URL plus timeouts in milliseconds: 15 seconds for requests, 20 for uploads.
 */
package com.renrerel.aigym.core.network

object ApiConfig {
    const val productionBaseUrl: String = "https://api.fitness-backend.example"
    const val requestTimeoutMillis: Int = 15_000
    const val uploadTimeoutMillis: Int = 20_000
}

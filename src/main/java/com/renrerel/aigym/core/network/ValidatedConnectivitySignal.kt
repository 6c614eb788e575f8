/*
 * Turns default-network callbacks into a cold flow that emits Unit whenever the default network
 * gains validated internet after lacking it. Each collection registers its own callback and
 * unregisters it when collection ends, and the validated flag lives inside that collection, so
 * separate collectors track state independently.
 */
package com.renrerel.aigym.core.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class ValidatedConnectivitySignal(context: Context) {
    private val connectivity = requireNotNull(context.applicationContext.getSystemService(ConnectivityManager::class.java))

    @SuppressLint("MissingPermission")
    fun validatedTransitions(): Flow<Unit> = callbackFlow {
        var wasValidated = false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Emits only on a false-to-true edge, so repeated capability updates on an already
                // validated network send nothing.
                if (validated && !wasValidated) {
                    trySend(Unit)
                }
                wasValidated = validated
            }

            override fun onLost(network: Network) {
                // Resetting here lets the next validated network after a loss emit again.
                wasValidated = false
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }
}

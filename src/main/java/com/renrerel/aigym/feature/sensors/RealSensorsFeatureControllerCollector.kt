/*
 * Reacts to controller state updates by starting identity connections to discovered BLE
 * candidates. Only Open states count. Each one is first matched under the feature lock against the
 * feature's own scope, an active discovery and a non-null route token, and that token is captured
 * together with the current discovery intent.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.BleCandidate

import kotlinx.coroutines.flow.FlowCollector

// Tries each discovered candidate address once while the route and discovery intent stay current.
internal class RealSensorsFeatureControllerCollector(
    private val feature: RealSensorsFeature,
) : FlowCollector<SensorsControllerState> {
    override suspend fun emit(value: SensorsControllerState) {
        val open = value as? SensorsControllerState.Open ?: return
        val route = synchronized(feature.lock) {
            if (!feature.closed && feature.discoveryActive) {
                feature.routeToken?.let { token ->
                    if (open.scope == feature.scope) token to feature.controllerDiscoveryIntent else null
                }
            } else {
                null
            }
        } ?: return
        val intent = route.second ?: return
        // Any adapter state other than Candidates gives an empty list, so nothing is attempted.
        val candidates: List<BleCandidate> = (open.adapter as? BleAdapterState.Candidates)?.candidates.orEmpty()
        candidates.forEach { candidate ->
            val acceptedIdentity = synchronized(feature.lock) {
                if (
                    !feature.closed &&
                    feature.discoveryActive &&
                    feature.routeToken == route.first &&
                    feature.controllerDiscoveryIntent == intent
                ) {
                    // add returns false for an address already tried. So if A was attempted
                    // earlier and the candidates are A and B, only B connects.
                    feature.attemptedAddresses.add(candidate.address)
                } else {
                    false
                }
            }
            if (acceptedIdentity) {
                feature.controller.connectIdentityCandidate(feature.scope, route.first, candidate.address, intent)
            }
        }
    }
}

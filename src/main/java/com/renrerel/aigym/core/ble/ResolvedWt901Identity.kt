/*
 * Pairs a binding identifier string with the provenance that records how that identifier was
 * obtained.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorIdentifierProvenance

data class ResolvedWt901Identity(val bindingIdentifier: String, val provenance: SensorIdentifierProvenance)

/*
 * Reduces a binding lease to a comparable value. From builds it only once backend bindings are
 * loaded, sameScope compares just the three scope fields, and selectedKitUuid parses the kit id.
 */
package com.renrerel.aigym.core.ble

import java.util.UUID

data class BleLeaseFingerprint(
    val accountScopeKey: String,
    val athleteId: String,
    val generation: Long,
    val left: String?,
    val right: String?,
    val selectedKitId: String?,
) {
    companion object {
        fun from(lease: BindingLease?): BleLeaseFingerprint? {
            // A null lease, or one whose backend bindings are not loaded, yields no fingerprint.
            val safeLease = lease?.takeIf { it.backendBindingsLoaded } ?: return null
            return BleLeaseFingerprint(
                accountScopeKey = safeLease.accountScopeKey,
                athleteId = safeLease.athleteId,
                generation = safeLease.generation,
                left = safeLease.pair?.leftHardwareIdentifier,
                right = safeLease.pair?.rightHardwareIdentifier,
                selectedKitId = safeLease.selectedKitId,
            )
        }

        /**
         * Two null leases compare equal, since every safe call yields null on both sides; pair and
         * kit id are ignored.
         */
        fun sameScope(first: BindingLease?, second: BindingLease?): Boolean =
            first?.accountScopeKey == second?.accountScopeKey &&
                first?.athleteId == second?.athleteId &&
                first?.generation == second?.generation

        // Only a canonically formatted UUID string is accepted; anything else yields null.
        fun selectedKitUuid(lease: BindingLease): UUID? =
            lease.selectedKitId?.let { raw ->
                runCatching {
                    // The require throws inside runCatching, so text that differs from
                    // parsed.toString() ends as null, like a parse failure.
                    UUID.fromString(raw).also { parsed ->
                        require(raw.equals(parsed.toString(), ignoreCase = true)) {
                            "kit id must be canonical UUID"
                        }
                    }
                }.getOrNull()
            }
    }
}

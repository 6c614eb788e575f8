/*
 * Turns a reported WT901 Bluetooth address into a canonical identifier tagged with its provenance.
 * A well-formed address outside the 00:00:00:00: range is taken as hardware. A phone-local address
 * is rebuilt from a three- or four-digit hex suffix in parentheses in the display name. Failing
 * that, the legacy shared address with a hardware name takes its suffix from a reliably observed
 * address. Malformed input, or no usable suffix, yields null.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorIdentifierProvenance
import java.util.Locale

/** Resolves WT901 identity without mistaking an Android placeholder for hardware. */
object Wt901IdentityPolicy {
    private const val PHONE_LOCAL_PREFIX = "00:00:00:00:"
    /**
     * Matches the already uppercased suffix; three-digit suffixes are zero-padded to four in
     * resolve.
     */
    private val HEX_REGEX = Regex("^[0-9A-F]{3,4}$")
    private val LEGACY_SHARED_LOCAL_ADDRESSES = setOf("00:00:00:00:F4:01")
    private val HARDWARE_DISPLAY_NAMES = setOf("WT901BLE68", "WT901BLE67")

    fun resolve(
        reportedAddress: String,
        displayName: String?,
        observedAddress: String? = null,
        addressType: ObservedAddressType = ObservedAddressType.UNKNOWN,
    ): ResolvedWt901Identity? {
        // Both case and format are checked here, so any later comparison sees uppercase octets.
        val address = normalize(reportedAddress) ?: return null
        if (!address.startsWith(PHONE_LOCAL_PREFIX)) {
            return ResolvedWt901Identity(address, SensorIdentifierProvenance.HARDWARE)
        }

        // A suffix in the display name wins over the observed address.
        val suffix =
            suffix(displayName)
                ?: localAddressSuffix(address, displayName, observedAddress, addressType)
                ?: return null
        // Example: "ABC" pads to "0ABC" and becomes 00:00:00:00:0A:BC.
        val canonicalSuffix = suffix.padStart(4, '0')
        return ResolvedWt901Identity(
            "$PHONE_LOCAL_PREFIX${canonicalSuffix.take(2)}:${canonicalSuffix.takeLast(2)}",
            SensorIdentifierProvenance.PHONE_LOCAL,
        )
    }

    /** Prefer a WT901 display name, including a differing Android cache name. */
    fun preferredName(deviceName: String?, advertisedName: String?): String? =
        when {
            // A name carrying a hex suffix wins, advertised before device. Next comes an exact
            // hardware name, then any non-blank device name.
            suffix(advertisedName) != null -> advertisedName
            suffix(deviceName) != null -> deviceName
            advertisedName in HARDWARE_DISPLAY_NAMES -> advertisedName
            !deviceName.isNullOrBlank() -> deviceName
            else -> advertisedName
        }

    private fun localAddressSuffix(
        reported: String,
        name: String?,
        address: String?,
        type: ObservedAddressType,
    ): String? {
        // The observed-address fallback is used only for the shared legacy address paired with a
        // hardware display name.
        if (reported !in LEGACY_SHARED_LOCAL_ADDRESSES || name !in HARDWARE_DISPLAY_NAMES) {
            return null
        }
        val observed = address?.let(::normalize) ?: return null
        val reliable =
            when (type) {
                // A random address counts only when the two top bits of its first octet are set,
                // as in BLE static random addresses: "C4" passes, "4A" fails.
                ObservedAddressType.RANDOM -> observed.take(2).toInt(16) and 0xC0 == 0xC0
                ObservedAddressType.PUBLIC -> true
                ObservedAddressType.UNKNOWN -> false
            }
        // Example: "AA:BB:CC:DD:12:34" gives "1234".
        val suffix = observed.takeLast(5).replace(":", "")
        return suffix.takeIf {
            // An all-zero suffix or the shared F401 suffix would not tell devices apart, so both
            // are rejected.
            reliable && it != "0000" && it != "F401"
        }
    }

    private fun normalize(value: String): String? {
        val normalized = value.uppercase(Locale.ROOT)
        val octets = normalized.split(':')
        return normalized.takeIf {
            // Exactly six colon-separated octets of two hex digits each.
            octets.size == 6 && octets.all { it.length == 2 && it.all(::isAsciiHex) }
        }
    }

    private fun suffix(name: String?): String? {
        val candidate = name?.trim() ?: return null
        if (!candidate.endsWith(")")) return null
        // Example: "WT901BLE68(1a2b)" gives "1A2B"; with no '(' the result is empty and fails the
        // regex.
        val suffix = candidate.substringAfterLast('(', "").dropLast(1).uppercase(Locale.ROOT)
        return suffix.takeIf { it.matches(HEX_REGEX) }
    }

    /**
     * Only uppercase letters are needed because normalize uppercases first.
     */
    private fun isAsciiHex(value: Char): Boolean = value in '0'..'9' || value in 'A'..'F'
}

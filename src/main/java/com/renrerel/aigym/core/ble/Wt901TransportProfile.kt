package com.renrerel.aigym.core.ble

/**
 * Semantic discovery profile for a WT901 on first connect.
 */
enum class Wt901TransportProfile {
    /**
     * Modern 0xEF frame stream: supports Live Height Axis.
     */
    PACKAGE_CLOCK,

    /**
     * Classic 0x61 frame stream — Live Height Axis unavailable.
     */
    CL50,

    /**
     * Discovered but not classified yet.
     */
    PENDING,
    ;

    /** True only for [PACKAGE_CLOCK]. */
    val liveHeightAvailable: Boolean get() = this == PACKAGE_CLOCK

    companion object {
        private const val CL50_DEFAULT_NAME = "WT901BLE67"

        /** An observed 0xEF frame wins; the default CL50 name or an observed 0x61 frame means CL50. */
        fun resolve(
            displayName: String?,
            hasObservedModernEfFrame: Boolean,
            hasObservedStandard61Frame: Boolean,
            observedOutputMode: Int? = null,
        ): Wt901TransportProfile {
            // Checked first, so an observed 0xEF frame overrides both the CL50 default name and
            // any 0x61 frame.
            if (hasObservedModernEfFrame) return PACKAGE_CLOCK
            // A null display name compares unequal, leaving only the 0x61 frame as evidence.
            if (
                displayName.equals(CL50_DEFAULT_NAME, ignoreCase = true) ||
                hasObservedStandard61Frame
            ) {
                return CL50
            }
            // PENDING makes Wt901RatePolicy defer any rate write.
            return PENDING
        }
    }
}

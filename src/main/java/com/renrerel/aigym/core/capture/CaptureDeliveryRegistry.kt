/*
 * Hands out one cached real-mode capture services object per account and athlete, and builds it
 * through the factory only on the first request for that pair.
 */
package com.renrerel.aigym.core.capture

class CaptureDeliveryRegistry(
    private val factory: RealCaptureServicesFactory,
) {
    private val lock = Any()
    private val services = mutableMapOf<CaptureOwner, RealCaptureServices>()

    fun real(owner: CaptureOwner): RealCaptureServices {
        require(owner.mode == CaptureMode.REAL) { "Capture registry has no demo delivery" }
        // The key is rebuilt from just the account id, the athlete id and REAL, so the cache and
        // the factory see only those values.
        val key = CaptureOwner(owner.canonicalAccountId, owner.canonicalAthleteId, CaptureMode.REAL)
        // Holding the lock across getOrPut keeps two concurrent callers from each creating
        // services for an equal key.
        return synchronized(lock) {
            services.getOrPut(key) {
                factory.create(key)
            }
        }
    }
}

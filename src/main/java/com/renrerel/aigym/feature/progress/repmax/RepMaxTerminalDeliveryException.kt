/*
 * An IllegalStateException subtype that carries only a message, so callers can catch it apart from
 * other state errors.
 */
package com.renrerel.aigym.feature.progress.repmax

class RepMaxTerminalDeliveryException(message: String) : IllegalStateException(message)

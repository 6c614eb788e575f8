/*
 * Holds the inputs for creating a binding. Its toString shows code and label but hides both
 * serials and the activation code.
 */
package com.renrerel.aigym.feature.sensors

class CreateBindingIntent(
    val code: String,
    val label: String?,
    val leftSerial: String,
    val rightSerial: String,
    val activationCode: String?,
) {
    override fun toString(): String =
        "CreateBindingIntent(code=${code}, label=${label}, leftSerial=<redacted>, " +
            "rightSerial=<redacted>, activationCode=<redacted>)"
}

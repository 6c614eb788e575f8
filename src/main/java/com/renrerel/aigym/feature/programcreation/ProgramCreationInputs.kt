/*
 * Holds the entered one-rep max and plate increment in kilograms; construction fails unless each
 * passes requireDecimal with its own cap.
 */
package com.renrerel.aigym.feature.programcreation

import java.math.BigDecimal

data class ProgramCreationInputs(
    val entered1RmKg: BigDecimal = BigDecimal("60"),
    val plateIncrementKg: BigDecimal = BigDecimal("2.5"),
) {
    init {
        requireDecimal(entered1RmKg, BigDecimal("1000"))
        requireDecimal(plateIncrementKg, BigDecimal("100"))
    }
}

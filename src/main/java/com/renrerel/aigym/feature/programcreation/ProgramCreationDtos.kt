/*
 * Requires a decimal to be positive and within maximum, with at most two decimals.
 */
package com.renrerel.aigym.feature.programcreation

import java.math.BigDecimal

fun requireDecimal(value: BigDecimal, maximum: BigDecimal) {
    // Trailing zeros are stripped first, so 2.50 passes as 2.5.
    require(value.signum() > 0 && value <= maximum && value.stripTrailingZeros().scale() <= 2)
}

/*
 * Two ways a program weight is chosen: from a recommendation or by manual entry.
 */
package com.renrerel.aigym.feature.program

enum class ProgramWeightMode {
    RECOMMENDATION,
    MANUAL,
}

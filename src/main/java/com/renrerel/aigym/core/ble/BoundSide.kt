/*
 * Enum with exactly two values, LEFT and RIGHT.
 */
package com.renrerel.aigym.core.ble

enum class BoundSide {
    LEFT,
    RIGHT,
}

/*
 * Single-method interface, usable as a lambda, that receives a session generation number.
 */
package com.renrerel.aigym.core.session

fun interface ScopeInvalidator {
    fun invalidateForSessionGeneration(generation: Long)
}

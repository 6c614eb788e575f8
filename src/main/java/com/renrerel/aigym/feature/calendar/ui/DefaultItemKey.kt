/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package com.renrerel.aigym.feature.calendar.ui

internal object DefaultItemKey : Function1<Any, Any?> {
    override fun invoke(index: Any): Any? {
        return null
    }
}

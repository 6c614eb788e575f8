/*
 * Maps a grid index to an item key by applying key to the item at that index.
 */
package com.renrerel.aigym.feature.calendar.ui

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

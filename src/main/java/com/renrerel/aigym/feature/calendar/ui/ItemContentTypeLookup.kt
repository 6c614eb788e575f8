/*
 * Maps a grid index to a content type by applying contentType to the item at that index.
 */
package com.renrerel.aigym.feature.calendar.ui

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

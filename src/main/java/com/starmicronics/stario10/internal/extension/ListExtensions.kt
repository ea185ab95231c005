package com.starmicronics.stario10.internal.extension

/**
 * The extra extension function added to removes a range of elements from this list.
 *
 */
internal fun <T> MutableList<T>.removeRange(fromIndex: Int, toIndex: Int) {
    // fromIndex is inclusive and toIndex is exclusive. Clearing the subList view removes the
    // elements from this list.
    subList(fromIndex, toIndex).clear()
}

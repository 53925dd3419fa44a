/*
 * Maps an index to its item's key; out-of-range indexes throw.
 */
package com.beldavia.fliport.ui.admin

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Turns a list index into its item's key by applying the key function.
 */
package com.beldavia.fliport.ui.admin

class KeyedItemLookup<T>(

    private val key: (T) -> Any,

    private val items: List<T>,

) : (Int) -> Any {

    override fun invoke(index: Int): Any {

        return key(items[index])

    }

}

/*
 * Turns a per-item key function into an index-based one by looking the index up in items.
 */
package com.beldavia.fliport.ui.client

private class ClientFilesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

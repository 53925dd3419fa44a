/*
 * A key function that returns null for any item given.
 */
package com.beldavia.fliport.ui.admin

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

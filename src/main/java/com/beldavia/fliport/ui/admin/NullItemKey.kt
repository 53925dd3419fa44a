package com.beldavia.fliport.ui.admin

/**
 * Always returns null for any item, giving a null key or type.
 */
object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? {

        return null

    }

}

/*
 * A function object that ignores its argument and always returns null.
 */
package com.beldavia.fliport.ui.admin

object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {

        return null

    }

}

/*
 * A key function that ignores its argument and always returns null.
 */
package com.beldavia.fliport.ui.client

private object ClientFilesNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

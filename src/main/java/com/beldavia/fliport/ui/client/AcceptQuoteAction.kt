/*
 * Wraps accepting one quote as a no-argument function; invoking it sends the quote's id to the
 * view model.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class AcceptQuoteAction(
    private val viewModel: ClientViewModel,
    private val quote: Quote
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptQuote(quote.id)
    }
}

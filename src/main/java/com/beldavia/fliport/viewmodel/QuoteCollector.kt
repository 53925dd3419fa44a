/*
 * Watches the client's quotes and raises notifications for a new admin-sent quote and for quotes
 * that move into ACCEPTED. It keeps two baselines on ClientViewModel, prevQuoteCount and
 * prevQuoteStatuses, and overwrites both at the end of every emission.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import kotlinx.coroutines.flow.FlowCollector

class QuoteCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<List<Quote>> {
    override suspend fun emit(list: List<Quote>) {
        // ── New admin-sent quote ──────────────────────────────────
        if (viewModel.prevQuoteCount >= 0 && list.size > viewModel.prevQuoteCount) {
            // Growth alone is not enough: the notice needs an AWAITING quote that the client did
            // not request, and it uses the first such quote in the list.
            list.firstOrNull { it.status == QuoteStatus.AWAITING && !it.requestedByClient }
                ?.let { q ->
                    viewModel.notify(
                        "fliport_quotes",
                        "💰 New quote from Kestrel Motion",
                        "${q.title} — K ${"%,.0f".format(q.amount)}",
                    )
                }
        }

        // ── Quote just approved ───────────────────────────────────
        if (viewModel.prevQuoteStatuses.isNotEmpty()) {
            // An empty status map skips this check, so no approval is announced until a non-empty
            // list has been recorded.
            list.forEach { q ->
                val prev = viewModel.prevQuoteStatuses[q.id]
                // Quotes missing from the last snapshot give null and never notify. For example, a
                // quote that was AWAITING and is now ACCEPTED notifies once, because the next
                // snapshot records ACCEPTED.
                val wasNotAccepted = prev != null && prev != QuoteStatus.ACCEPTED
                if (wasNotAccepted && q.status == QuoteStatus.ACCEPTED) {
                    // The amount is formatted with digit grouping and no decimals, so for example
                    // 12500.4 becomes K 12,500 with the default locale's separators.
                    viewModel.notify(
                        "fliport_quotes",
                        "✅ Quote Approved!",
                        "${q.title} — K ${"%,.0f".format(q.amount)} is ready for download",
                    )
                }
            }
        }

        viewModel.prevQuoteStatuses = list.associate { it.id to it.status }
        viewModel.prevQuoteCount = list.size
    }
}

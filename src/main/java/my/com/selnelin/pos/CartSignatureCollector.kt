package my.com.selnelin.pos

import kotlinx.coroutines.flow.FlowCollector

/** Turns each UI state into a signature of its cart lines, customer and staff sign-in. */
class CartSignatureCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        // A null customer appears as "null"; e.g. one line of product 7, qty 2, 150 cents, no
        // customer, signed in gives "7:2:150#null#true".
        downstream.emit(value.cart.joinToString("|") { "${it.product.id}:${it.qty}:${it.priceCents}" } + "#" +
            value.customer?.id + "#" + (value.staffId != null))
    }
}

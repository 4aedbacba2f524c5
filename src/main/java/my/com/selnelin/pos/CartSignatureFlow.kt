package my.com.selnelin.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/// Maps the UI state flow to its signature strings via [CartSignatureCollector].
class CartSignatureFlow(private val upstream: Flow<UiState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps its own collector, so mapping runs per collector in upstream
        // order.
        upstream.collect(CartSignatureCollector(collector))
    }
}

/*
 * Fetches a sale's receipt text into state, putting an error message there instead if the fetch
 * fails, then clears the loading flag.
 */
package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.SaleDone

internal suspend fun loadReceipt(
    vm: PosViewModel,
    sale: SaleDone,
    receipt: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    receipt.value =
        runCatching { vm.receiptText(sale.saleId) }
            .getOrElse { e -> "Receipt could not be loaded: ${e.message}" }
    // Reached on success and failure alike.
    loading.value = false
}

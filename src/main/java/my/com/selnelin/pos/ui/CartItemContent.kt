/*
 * Renders the cart row at a lazy list index, numbering rows from one and marking the row whose
 * product id equals the UI state's selected id.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import my.com.selnelin.pos.CartLine
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.UiState

internal class CartItemContent(
    private val items: List<CartLine>,
    private val ui: UiState,
    private val vm: PosViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val on = row.product.id == ui.selectedId
        // Remembered per vm and row, so the click lambda is rebuilt only when either of them
        // changes.
        val onClick = remember(vm, row) { { vm.select(row.product.id) } }
        CartRow(n = index + 1, line = row, on = on, onClick = onClick)
    }
}

/*
 * Renders the product grid cell at an index. The products whose parentId equals this product's id
 * are passed to the card as its variants, along with a click action.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.Product
import my.com.selnelin.pos.UiState

internal class ProductCell(
    private val items: List<Product>,
    private val ui: UiState,
    private val onVariants: (Product) -> Unit,
    private val vm: PosViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val product = items[index]
        val variants = ui.products.filter { it.parentId == product.id }
        // A product with hasVariants set goes to onVariants instead of vm.add. The lambda is
        // remembered per product, callback and vm.
        val onAdd =
            remember(product, onVariants, vm) {
                { if (product.hasVariants) onVariants(product) else vm.add(product) }
            }
        ProductCard(product = product, variants = variants, onClick = onAdd)
    }
}

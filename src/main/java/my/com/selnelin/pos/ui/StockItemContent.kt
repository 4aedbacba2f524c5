/*
 * Renders one entry of a lazy list, and is invoked with the list's item scope and the entry's
 * index. It reads the entry as a JSON object, reads the current permission from canAdjustState
 * and, on a tap, writes that same object into editingState for other code to observe.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * One row of the stock list: name, SKU and reorder level on the left and
 * the quantity on the right, highlighted once it is at or below the
 * reorder level. Tapping the row opens the editor when adjusting is allowed.
 */
class StockItemContent(
    private val items: List<*>,
    private val canAdjustState: MutableState<Boolean>,
    private val editingState: MutableState<JSONObject?>,
) {
    /**
     * The index must be within items, and the element there must be a JSONObject, or the cast
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val it = items[index] as JSONObject
            // optInt yields 0 when the key is missing or not numeric, so an item with neither
            // field counts as low (0 <= 0).
            val qty = it.optInt("quantity")
            // For example, quantity 5 with reorderLevel 5 is low, and quantity 6 is not.
            val low = qty <= it.optInt("reorderLevel")
            // Reading the state here makes the row recompose when permission changes, and a
            // disabled clickable ignores taps.
            val canAdjust = canAdjustState.value
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable(enabled = canAdjust) {
                        // Opens the edit modal for this item.
                        editingState.value = it
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets the text column take the remaining width, keeping the quantity at
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        it.optString("name"),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${it.optString("sku")} · reorder at ${it.optInt("reorderLevel")}",
                        fontSize = 12.sp,
                        color = Slate500,
                    )
                }
                Text(
                    qty.toString(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (low) Amber else Slate900,
                )
            }
            // A divider follows every row, including the last.
            HorizontalDivider(color = Slate200)
        }
    }

}

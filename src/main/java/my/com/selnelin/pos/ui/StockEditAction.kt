/*
 * A reusable click callback that, when run, marks the product p as the one being edited.
 */
package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class StockEditAction(
  private val p: JSONObject,
  private val editing: MutableState<JSONObject?>,
) : () -> Unit {
  override operator fun invoke() {
    editing.value = p
  }
}

/*
 * Renders one sale, taken from a list of JSON sale objects, as a clickable row inside a lazy list,
 * followed by a divider. The left column shows the sale number and a one-line summary of time,
 * cashier and payment methods. The right column shows the total and any void or refund status.
 * Tapping the row runs the callback from salesOpenAction, which is given the sale and openState.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import my.com.selnelin.pos.money
import my.com.selnelin.pos.strings
import org.json.JSONObject

// Row content for one sale in the sales list.
@Composable
internal fun LazyItemScope.SalesItem(
  items: List<JSONObject>,
  openState: MutableState<JSONObject?>,
  i: Int,
) {
  // The index must be within items, or this lookup throws.
  val s = items[i]
  // Only an exact "VOIDED" counts as voided, so a missing status (read as an empty string) shows
  // as a normal sale.
  val voided = s.optString("status") == "VOIDED"
  val onRowClick = salesOpenAction(s, openState)
  val rowModifier = Modifier
    .fillMaxWidth()
    .background(Color.White)
    .clickable(onClick = onRowClick)
    .padding(horizontal = 12.dp, vertical = 10.dp)
  Row(
    rowModifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight lets this column take all the width left over, so the amount column keeps its
    // natural width at the right edge.
    Column(Modifier.weight(1f)) {
      Text(
        s.optString("number"),
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
      )
      // Taking the first 16 characters of an ISO timestamp keeps the date, hours and minutes, and
      // the T separator becomes a space. The whole line is held to one line with an ellipsis.
      Text(
        s.optString("createdAt").take(16).replace('T', ' ') +
          " · " + s.optString("cashier") +
          " · " + s.optJSONArray("methods").strings().joinToString(" + ", transform = salesMethodTransform),
        color = Slate500,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    Column(horizontalAlignment = Alignment.End) {
      // A missing totalCents reads as 0.
      Text(
        money(s.optLong("totalCents")),
        color = if (voided) Slate500 else Slate900,
        fontWeight = FontWeight.SemiBold,
      )
      // Void wins over refund, and the refund note appears only when refundedCents is above zero.
      if (voided) {
        Text("VOID", color = Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      } else if (s.optLong("refundedCents") > 0) {
        Text(
          "Refunded " + money(s.optLong("refundedCents")),
          color = Amber,
          fontSize = 11.sp,
        )
      }
    }
  }
  HorizontalDivider(color = Slate200)
}

// Opens the tapped sale in the detail dialog.
private fun salesOpenAction(s: JSONObject, openState: MutableState<JSONObject?>): () -> Unit = { openState.value = s }

// Payment method codes shown by their labels.
private val salesMethodTransform: (String) -> CharSequence = MethodLabelText

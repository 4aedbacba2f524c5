package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the POS screen; names follow the generated keys.
internal object `ComposableSingletons$PosScreenKt` {
    /**
     * Every value here captures nothing, so a single instance serves all recompositions and the
     * slot receiving it can skip recomposing. Anything that reads state or a parameter cannot be
     * moved into this object. Each val belongs to one call site, so identical texts such as
     * "Cancel" repeat, and editing one changes only its own slot.
     */
    internal val `lambda$1716944302`: @Composable RowScope.() -> Unit =
        { Text(text = "Clock in", color = Brand, fontWeight = FontWeight.SemiBold) }
    /**
     * Lambdas with a RowScope receiver fit row-shaped content slots such as button bodies. The
     * receiverless ones fit title, label, placeholder or icon slots. The two kinds are not
     * interchangeable because the receiver is part of the type.
     */
    internal val `lambda$904886318`: @Composable RowScope.() -> Unit =
        { Text(text = "Clock out", color = Red) }
    internal val `lambda$_1932342494`: @Composable RowScope.() -> Unit =
        { Text("Back office", color = Color.White) }
    internal val `lambda$_1700825535`: @Composable RowScope.() -> Unit =
        { Text("Cash", color = Color.White) }
    internal val `lambda$1620501560`: @Composable RowScope.() -> Unit =
        { Text("EOS / EOD POS", color = Color.White) }
    /**
     * The explicit tint overrides whatever content color the surrounding slot would otherwise
     * supply.
     */
    internal val `lambda$_1572709598`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Settings, contentDescription = "Display settings", tint = Color(0xFFDCBD6A)) }
    internal val `lambda$185865433`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White) }
    internal val `lambda$1440647450`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Logout, contentDescription = "Sign out", tint = Color.White) }
    internal val `lambda$_211258108`: @Composable () -> Unit =
        { Text("Search or scan barcode / SKU") }
    /**
     * A null description marks the icon as decorative, so accessibility services skip it. The
     * field's own label or placeholder has to carry the meaning instead.
     */
    internal val `lambda$588316421`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Search, contentDescription = null) }
    internal val `lambda$1900860326`: @Composable () -> Unit =
        { Text("All") }
    /**
     * The LazyItemScope receiver means this runs as an item inside a lazy list, not as a
     * standalone composable. The larger vertical padding keeps the hint from sitting flush against
     * neighbouring rows.
     */
    internal val `lambda$86095196`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "Tap or scan a product to add it.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 32.dp),
                color = Slate500,
            )
        }
    internal val `lambda$_1590536125`: @Composable RowScope.() -> Unit =
        { Text("Remove", color = Red, fontSize = 12.sp) }
    internal val `lambda$1889481215`: @Composable RowScope.() -> Unit =
        { Text("IC checked") }
    internal val `lambda$1337432272`: @Composable RowScope.() -> Unit =
        { Text("Not old enough", color = Red) }
    internal val `lambda$1513481559`: @Composable () -> Unit =
        { Text("Void all items?") }
    internal val `lambda$_1495003432`: @Composable () -> Unit =
        { Text("This removes every item and cancels this sale.") }
    internal val `lambda$_3247293`: @Composable RowScope.() -> Unit =
        { Text("Void all") }
    internal val `lambda$_1033836206`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$_1131348938`: @Composable () -> Unit =
        { Text("Held bills") }
    internal val `lambda$_1956664017`: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val `lambda$1258387912`: @Composable () -> Unit =
        { Text("Discount") }
    internal val `lambda$1529264250`: @Composable () -> Unit =
        { Text("%") }
    internal val `lambda$_1482067293`: @Composable () -> Unit =
        { Text("RM") }
    internal val `lambda$_1380550756`: @Composable () -> Unit =
        { Text("Reason (e.g. member promo)") }
    internal val `lambda$_1915618811`: @Composable () -> Unit =
        { Text("Manager Employee ID") }
    internal val `lambda$_1449577426`: @Composable () -> Unit =
        { Text("Manager approval PIN") }
    internal val `lambda$178986702`: @Composable RowScope.() -> Unit =
        { Text("Remove", color = Red) }
    internal val `lambda$_1795095735`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$_461089571`: @Composable RowScope.() -> Unit =
        { Text("Search") }
    internal val `lambda$1950392494`: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val `lambda$_687135415`: @Composable () -> Unit =
        { Text("Customer") }
    internal val `lambda$1506872281`: @Composable () -> Unit =
        { Text("Phone or name") }
    /**
     * Like the other search icon, this one is decorative and relies on the surrounding field for
     * its accessible meaning.
     */
    internal val `lambda$_252487590`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Search, contentDescription = null) }
    /**
     * The glyph is a plain character rather than an Icon, so screen readers announce the character
     * itself and no content description applies.
     */
    internal val `lambda$_1857838315`: @Composable RowScope.() -> Unit =
        { Text("✕", color = Red) }
    internal val `lambda$_1536011643`: @Composable () -> Unit =
        { Text("RM") }
    internal val `lambda$_706690962`: @Composable RowScope.() -> Unit =
        { Text("Add") }
    internal val `lambda$266306158`: @Composable RowScope.() -> Unit =
        { Text("+ Split payment", color = Indigo) }
    internal val `lambda$1904032444`: @Composable () -> Unit =
        { Text("Cash received (RM)") }
    internal val `lambda$_265270155`: @Composable RowScope.() -> Unit =
        { Text("Back") }
    internal val `lambda$_1986890310`: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val `lambda$1454707495`: @Composable () -> Unit =
        { Text("Scan to pay") }
    internal val `lambda$1654511635`: @Composable RowScope.() -> Unit =
        { Text("Check status") }
    internal val `lambda$242926818`: @Composable RowScope.() -> Unit =
        { Text("Cancel", color = Red) }
    internal val `lambda$_833113256`: @Composable () -> Unit =
        { Text("Payment received", fontWeight = FontWeight.Bold) }
    internal val `lambda$1440487236`: @Composable RowScope.() -> Unit =
        { Text("New sale") }
    internal val `lambda$220954999`: @Composable RowScope.() -> Unit =
        { Text("WhatsApp", color = Emerald) }
    internal val `lambda$2089837257`: @Composable RowScope.() -> Unit =
        { Text("Share / print") }
    internal val `lambda$_841177554`: @Composable () -> Unit =
        { Text("Cash in / out") }
    internal val `lambda$_940315393`: @Composable () -> Unit =
        { Text("Amount (RM)") }
    internal val `lambda$_1900167910`: @Composable RowScope.() -> Unit =
        { Text("Record and print slip") }
    internal val `lambda$_426038167`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$_356665346`: @Composable RowScope.() -> Unit =
        { Text("Done") }
    internal val `lambda$_1220703091`: @Composable RowScope.() -> Unit =
        { Text("Print / share") }
    internal val `lambda$_56588789`: @Composable () -> Unit =
        { Text("EOS · hand over") }
    internal val `lambda$2106186830`: @Composable () -> Unit =
        { Text("Cash counted (RM)") }
    internal val `lambda$713592965`: @Composable () -> Unit =
        { Text("Note (optional)") }
    internal val `lambda$1879128248`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$_222991343`: @Composable () -> Unit =
        { Text("New price (RM, before SST)") }
    internal val `lambda$_2060592840`: @Composable () -> Unit =
        { Text("Supervisor ID") }
    internal val `lambda$_1703567007`: @Composable () -> Unit =
        { Text("Approval PIN") }
    internal val `lambda$_2029929246`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$_1941133634`: @Composable RowScope.() -> Unit =
        { Text("Confirm") }
    internal val `lambda$1793759117`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
}

package my.com.selnelin.pos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.SaleDone

internal suspend fun shareReceipt(
    vm: PosViewModel,
    sale: SaleDone,
    context: Context,
) {
    // A failed lookup and a blank link both end here without opening anything.
    val link = runCatching { vm.receiptLink(sale.saleId) }.getOrNull()
    if (link.isNullOrBlank()) return
    val text = "Your receipt ${sale.number}: $link"
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/?text=" + URLEncoder.encode(text, "UTF-8")),
        ),
    )
}

/*
 * Sends a receipt two ways: as fetched text through the system share chooser, with failures stored
 * in error, or as a fetched link opened in a wa.me URL.
 */
package my.com.selnelin.pos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.SaleDone

internal suspend fun shareReceipt(
    model: PosViewModel,
    id: String,
    context: Context,
    error: MutableState<String?>,
) = runCatching {
    model.receiptText(id)
}.onSuccess { text ->
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "Print or share receipt"))
}.onFailure { error.value = it.message }

internal suspend fun shareReceipt(
    vm: PosViewModel,
    sale: SaleDone,
    context: Context,
) {
    // Any failure fetching the link becomes null, so a failed or blank link ends the call quietly
    // with no error set.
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

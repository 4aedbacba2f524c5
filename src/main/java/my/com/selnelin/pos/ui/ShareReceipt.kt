package my.com.selnelin.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import my.com.selnelin.pos.PosViewModel

internal suspend fun shareReceipt(
    model: PosViewModel,
    id: String,
    context: Context,
    error: MutableState<String?>,
) = runCatching {
    // Only fetching the text is guarded by runCatching.
    model.receiptText(id)
}.onSuccess { text ->
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Runs outside runCatching, so an exception from startActivity reaches the caller.
    context.startActivity(Intent.createChooser(send, "Print or share receipt"))
}.onFailure { error.value = it.message }

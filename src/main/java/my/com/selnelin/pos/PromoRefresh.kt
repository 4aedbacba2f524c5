package my.com.selnelin.pos

import kotlinx.coroutines.delay

/** Waits briefly, then refreshes the promos. */
suspend fun refreshPromosLater(model: PosViewModel, signature: String) {
    // Cancelling the calling coroutine during this 250 ms wait also skips the refresh.
    delay(250)
    model.refreshPromos()
}

/*
 * Wraps the view model's age dismissal as a no-argument callback.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class DismissAgeAction(
    private val vm: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.dismissAge()
    }
}

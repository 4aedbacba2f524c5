/*
 * Function object forwarding its String argument unchanged to viewModel.activate.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class Activate(private val viewModel: PosViewModel) : (String) -> Unit {
    override fun invoke(code: String) { viewModel.activate(code) }
}

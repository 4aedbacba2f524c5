/*
 * No-argument function object that calls viewModel.confirmTakeover when invoked.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class ConfirmTakeover(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.confirmTakeover() }
}

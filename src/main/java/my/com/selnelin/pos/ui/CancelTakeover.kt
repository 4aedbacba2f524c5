/*
 * No-argument function object that calls viewModel.cancelTakeover when invoked.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class CancelTakeover(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.cancelTakeover() }
}

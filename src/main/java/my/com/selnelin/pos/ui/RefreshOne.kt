/*
 * No-argument callback that calls viewModel.refresh; its body is the same as RefreshTwo.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class RefreshOne(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.refresh() }
}

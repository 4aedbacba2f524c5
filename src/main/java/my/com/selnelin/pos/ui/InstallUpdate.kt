/*
 * No-argument function object that calls viewModel.installUpdate when invoked.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class InstallUpdate(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.installUpdate() }
}

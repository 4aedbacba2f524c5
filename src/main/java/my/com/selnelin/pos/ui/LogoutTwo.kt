/*
 * No-argument callback that calls viewModel.logout; its body is the same as LogoutOne.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class LogoutTwo(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.logout() }
}

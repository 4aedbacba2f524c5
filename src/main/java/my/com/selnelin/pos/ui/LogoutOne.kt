/*
 * No-argument callback that calls viewModel.logout; its body is the same as LogoutTwo.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class LogoutOne(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.logout() }
}

package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda is built once when this object loads and is then shared by every caller, so passing
 * one as content gives the same instance on every recomposition.
 */
object ComposableSingletonsAppKt {

    @JvmStatic
    val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(color = Brand)
    }

    /**
     * The RowScope receiver lets these labels go straight into Material3 button content slots,
     * which lay their content out in a row.
     */
    @JvmStatic
    val displayLabel: @Composable RowScope.() -> Unit = {
        Text("Display", fontWeight = FontWeight.SemiBold, color = Gold)
    }

    @JvmStatic
    val signOutOtherSessionLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out other session and continue")
    }

    @JvmStatic
    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmStatic
    val anotherSessionText: @Composable () -> Unit = {
        Text("Another session detected")
    }

    @JvmStatic
    val employeeIdLabel: @Composable () -> Unit = {
        Text("Employee ID")
    }

    @JvmStatic
    val pinLabel: @Composable () -> Unit = {
        Text("PIN")
    }

    @JvmStatic
    val activationCodeLabel: @Composable () -> Unit = {
        Text("Activation code")
    }

    /**
     * This is only hint text. Nothing here checks that an entered code matches this pattern.
     */
    @JvmStatic
    val activationCodePlaceholder: @Composable () -> Unit = {
        Text("ZQ-XXXX-XXXX-XXXX")
    }

    @JvmStatic
    val checkAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Check again", color = Brand)
    }

    @JvmStatic
    val signOutOnActivationLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", color = Slate500)
    }

    @JvmStatic
    val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh", color = Slate500)
    }

    @JvmStatic
    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", color = Slate500)
    }

    @JvmStatic
    val floatCountLabel: @Composable () -> Unit = {
        Text("Float count")
    }

    @JvmStatic
    val zeroLabel: @Composable () -> Unit = {
        Text("0")
    }

    @JvmStatic
    val openCounterLabel: @Composable RowScope.() -> Unit = { Text("Open counter") }

    @JvmStatic
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    @JvmStatic
    val updateNowLabel: @Composable RowScope.() -> Unit = { Text("Update now") }
}

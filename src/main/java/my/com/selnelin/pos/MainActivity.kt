package my.com.selnelin.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import my.com.selnelin.pos.ui.SelnelinApp

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity through viewModels(), so the same instance survives configuration
     * changes such as rotation.
     */
    private val vm: PosViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede super.onCreate (AndroidX splash-screen API requirement).
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Draw content behind the system bars.
        enableEdgeToEdge()
        // Keep the screen on while this activity is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The whole Compose tree shares this one view model.
        setContent { SelnelinApp(vm) }
    }
}

/*
 * STAND-IN host set-up: the Application that Robolectric starts (robolectric.properties names it).
 * It installs the in-memory key store that a device would have, then runs as the app's own.
 */
package my.com.selnelin.pos.stub

import android.app.Application
import androidx.lifecycle.ViewModelProvider

class StubApp : Application() {
    override fun onCreate() {
        FakeKeyStore.install()
        // Robolectric keeps statics from one test's Application to the next, where a device starts a
        // new process: drop the view-model factory that an earlier Application left cached.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}

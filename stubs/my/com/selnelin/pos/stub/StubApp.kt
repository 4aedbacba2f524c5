/*
 * STAND-IN host set-up: the Application that Robolectric starts (robolectric.properties names it).
 * It installs the in-memory key store that a device would have, then runs as the app's own.
 */
package my.com.selnelin.pos.stub

import android.app.Application

class StubApp : Application() {
    override fun onCreate() {
        FakeKeyStore.install()
        super.onCreate()
    }
}

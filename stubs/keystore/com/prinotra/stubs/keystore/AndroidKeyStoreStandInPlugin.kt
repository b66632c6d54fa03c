// Registers the AndroidKeyStore stand-in in every Robolectric test environment before the application is
// created (named in src/test/resources/META-INF/services), so Application.onCreate already finds it.
package com.prinotra.stubs.keystore

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.register()
}

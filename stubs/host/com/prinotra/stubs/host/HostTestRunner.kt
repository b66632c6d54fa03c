// Test-host stand-in, not app code: Robolectric's runner with the manifest's content providers installed
// before Application.onCreate, as Android starts an app (androidx.startup's InitializationProvider then
// initialises WorkManager, FirebaseInitProvider Firebase). Robolectric leaves them out by default. Its tests
// also get AppProcessNameShadow, so that the app has its process name as on Android.
package com.prinotra.stubs.host

import javax.inject.Named
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class HostTestRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(TestEnvironmentSpec::class.java, TestEnvironmentSpec(ProvidersInstalled::class.java)).build(),
) {
    override fun getExtraShadows(frameworkMethod: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(frameworkMethod) + AppProcessNameShadow::class.java
}

class ProvidersInstalled(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
    init { setInstallContentProviders(true) }
}

// Test-host stand-in, not app code: Android gives an app's ApplicationInfo its process name (the package name
// unless the manifest names another). Robolectric's package parse leaves it empty and fills it only in the
// package manager's copy, which stops being the app's own object once the manifest has application
// meta-data; WorkManager then takes the app for a secondary process and runs no work. This shadow of the
// parse sets it as Android does, for the tests that start the whole app (HostTestRunner).
package com.prinotra.stubs.host

import android.content.pm.PackageParser
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(value = PackageParser::class, isInAndroidSdk = false)
class AppProcessNameShadow : ShadowPackageParser() {
    @RealObject
    private lateinit var parser: PackageParser

    @Implementation
    protected fun parsePackage(packageFile: File, flags: Int): PackageParser.Package =
        reflector(Parse::class.java, parser).parsePackage(packageFile, flags).apply {
            applicationInfo.processName = applicationInfo.processName ?: packageName
        }

    @ForType(PackageParser::class)
    interface Parse {
        @Direct
        fun parsePackage(packageFile: File, flags: Int): PackageParser.Package
    }
}

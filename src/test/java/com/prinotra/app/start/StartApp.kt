package com.prinotra.app.start

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.prinotra.stubs.host.HostTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): Robolectric creates the application from the manifest, launches the
 * launcher intent as Android does, then prints the texts of the window and saves a PNG screenshot.
 * Run only by name (`-Dtest=StartApp`); the test suite leaves it out.
 */
@RunWith(HostTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // the device key store stand-in (stubs/keystore); its Robolectric plugin already put it in place
        // before Application.onCreate, this call keeps it there
        AndroidKeyStoreStandIn.register()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("application: ${context.javaClass.name}")
        // Fails with a null-pointer error if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            scenario.onActivity { println("activity: ${it.javaClass.name}") }
            // First composition has to finish before the semantics tree holds any text.
            compose.waitForIdle()
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            // Walks each root level by level. The sequence ends when a level has no children,
            // because ifEmpty turns an empty list into null. Each node gives its Text entries
            // followed by its content descriptions.
            val texts = roots.fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .flatMap { node ->
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    }
            }
            println("window texts:")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            // The path can be set with -Dstart.screenshot. Without it the file goes to
            // target/start-screenshot.png.
            val out = File(System.getProperty("start.screenshot", "target/start-screenshot.png"))
            // A failed draw or write is only printed. The texts above have already been printed by
            // then.
            runCatching {
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // createBitmap throws if the decor view has not been laid out (width or height
                    // of 0). runCatching reports that case.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(android.graphics.Canvas(bitmap))
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screenshot: ${out.absolutePath}")
            }.onFailure { println("screenshot not taken: $it") }
        }
    }
}

package com.beldavia.fliport

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.DriveStandIn
import standin.FcmStandIn
import java.io.File

/**
 * The app's start here (README): MainActivity under Robolectric, with the Drive and FCM stand-ins
 * on 127.0.0.1. Prints the texts on screen and saves a screenshot (-Dfliport.screenshot).
 * Not a test: run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val drive = DriveStandIn().start().also { it.pointAppHere() }
        val fcm = FcmStandIn().start().also { it.pointAppHere() }
        try {
            val app = launchApp()
            // The login screen's "Welcome back" marks the first frame worth printing; the wait
            // gives up after 15 s.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isNotEmpty() }
            rule.waitForIdle()
            // Every root is walked, so dialogs and popups in windows of their own are printed too.
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("[screen] $it") }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
            // The system property overrides the default path, which is relative to the working
            // directory.
            val shot = File(System.getProperty("fliport.screenshot", "target/fliport-start.png"))
            app.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what
                // makes draw produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Creates the folder if it is missing; parentFile is null for a bare file name,
                // and then nothing is made.
                shot.absoluteFile.parentFile?.mkdirs()
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("[screen] screenshot: ${shot.absolutePath}")
        } finally {
            fcm.stop()
            drive.stop()
        }
    }
}

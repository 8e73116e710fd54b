/*
 * The README's start command: Robolectric, the host here, launches MainActivity and the service
 * it starts, runs them for launch.seconds, then prints the texts on the screen and writes a PNG
 * of it to launch.png. Surefire leaves it out of the test run.
 */
package com.torvovel.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMainActivity {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(DownloadService::class.java, it).create() }
            val end = System.currentTimeMillis() + 1000L * System.getProperty("launch.seconds", "20").toLong()
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
                Thread.sleep(200)
            }
            compose.waitForIdle()
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) } }
            val png = File(System.getProperty("launch.png", "screen.png"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen written to " + png.absolutePath)
        }
    }
}

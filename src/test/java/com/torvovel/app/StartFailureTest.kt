/*
 * J2: with no loadable native library the engine fails to start; the screen shows the error and
 * its 重试 button starts again, which replaces the message. Runs alike on every machine.
 */
package com.torvovel.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartFailureTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun errorText(): String? =
        compose.onAllNodes(hasText("BT 引擎启动失败：", substring = true)).fetchSemanticsNodes()
            .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text

    @Test
    fun showsStartErrorAndRetries() {
        System.setProperty("libtorrent4j.jni.path", "/nonexistent/libtorrent4j.so")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) { errorText() != null }
            val first = errorText()
            compose.onNode(hasText("BT 引擎：启动失败")).assertExists()
            compose.onNode(hasText("重试")).performClick()
            compose.waitUntil(60_000) { errorText().let { it != null && it != first } }
        }
    }
}

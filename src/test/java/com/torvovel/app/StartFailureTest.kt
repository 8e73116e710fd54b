/*
 * With no loadable native library the engine fails to start; the screen shows the error and
 * its 重试 button starts again, which replaces the message. A saved task cannot have its files
 * deleted then, so it stays listed. Runs alike on every machine.
 */
package com.torvovel.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class StartFailureTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun errorText(): String? =
        compose.onAllNodes(hasText("BT 引擎启动失败：", substring = true)).fetchSemanticsNodes()
            .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text

    @Test
    fun showsStartErrorAndRetries() {
        System.setProperty("libtorrent4j.jni.path", "/nonexistent/libtorrent4j.so")
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("torvovel_store", Context.MODE_PRIVATE).edit()
            .putString("tasks", "[{\"id\":\"${"a".repeat(40)}\",\"magnet\":\"magnet:?xt=urn:btih:${"a".repeat(40)}\",\"name\":\"stuck\"}]").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) { errorText() != null }
            val first = errorText()
            compose.onNode(hasText("BT 引擎：启动失败")).assertExists()
            compose.onNode(hasText("重试")).performClick()
            compose.waitUntil(60_000) { errorText().let { it != null && it != first } }
            compose.onNode(hasText("移除")).performClick()
            compose.onNode(hasText("移除并删除文件")).performClick()
            compose.waitUntil(60_000) { compose.onAllNodes(hasText("无法删除文件", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("stuck")).assertExists()
        }
    }
}

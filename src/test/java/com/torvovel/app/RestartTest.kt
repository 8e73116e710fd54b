/*
 * Tasks saved by an earlier run show again when the app starts, a paused one still paused,
 * and a task's ignored files stay unchecked once its metadata arrives.
 */
package com.torvovel.app

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class RestartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun savedTasksComeBackWithPausedFlagAndIgnoredFiles() {
        val seeder = if (LocalSeeder.nativeExpected()) LocalSeeder(43331, listOf(32_768, 20_000)) else null
        val saved = JSONArray()
            .put(JSONObject().put("id", "9".repeat(40)).put("magnet", "magnet:?xt=urn:btih:" + "9".repeat(40)).put("name", "saved").put("paused", true))
        seeder?.let { saved.put(JSONObject().put("id", it.id).put("magnet", it.magnet).put("ignored", JSONArray().put(0))
            .put("savePath", kotlin.io.path.createTempDirectory().toString())) }
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("torvovel_store", Context.MODE_PRIVATE)
            .edit().putString("tasks", saved.toString()).commit()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) { compose.onAllNodes(hasText("saved")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("已暂停")).assertExists()
            compose.onNode(hasText("继续")).assertExists()
            LocalSeeder.assumeNative()
            seeder!!.use {
                val first = hasText("${it.name}/part0.bin")
                compose.waitUntil(120_000) { compose.onAllNodes(first).fetchSemanticsNodes().isNotEmpty() }
                compose.onNode(first).assertIsOff()
                compose.onNode(hasText("${it.name}/part1.bin")).assertExists()
            }
        }
    }
}

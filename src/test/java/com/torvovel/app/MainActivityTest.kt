/*
 * The screen's jobs driven as a person does, through MainActivity and the real TorrentEngine,
 * with local seeders on 127.0.0.1 where a task needs data.
 */
package com.torvovel.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class MainActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        compose.waitUntil(120_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    private fun add(magnet: String) {
        compose.onNode(hasSetTextAction()).performTextInput(magnet)
        compose.onNode(hasText("添加")).performClick()
    }

    /** Tasks outlive an activity in the process-wide engine, so each test leaves none behind. */
    @After
    fun removeTasks() = runBlocking {
        TorrentEngine.state.value.tasks.forEach { TorrentEngine.removeTask(it.id, true) }
        withTimeout(60_000) { TorrentEngine.state.first { it.tasks.isEmpty() } }
        Unit
    }

    @Test
    fun launchShowsEngineState() {
        LocalSeeder.assumeNative()
        waitFor(hasText("BT 引擎：已就绪"))
        compose.onNode(hasText("DHT 节点：", substring = true)).assertExists()
        compose.onNode(hasText("总速度：↓ ", substring = true)).assertExists()
        compose.onNode(hasText("下载目录：" + TorrentEngine.state.value.downloadDir)).assertExists()
    }

    @Test
    fun addsMagnetFromTheField() {
        LocalSeeder.assumeNative()
        add("magnet:?xt=urn:btih:" + "c".repeat(40) + "&dn=addedtask")
        waitFor(hasText("已添加下载任务", substring = true))
        waitFor(hasText("addedtask"))
    }

    @Test
    fun taskShowsProgressUntilComplete() {
        LocalSeeder.assumeNative()
        LocalSeeder(43321, listOf(40_000)).use { seeder ->
            add(seeder.magnet)
            waitFor(hasText("已完成"))
            compose.onAllNodes(hasText("${seeder.name}.bin")).onFirst().assertExists()
            compose.onNode(hasText("39.1 KB / 39.1 KB · 100%")).assertExists()
            compose.onNode(hasText("节点 ", substring = true)).assertExists()
        }
    }

    @Test
    fun pausesAndResumes() {
        LocalSeeder.assumeNative()
        add("magnet:?xt=urn:btih:" + "d".repeat(40) + "&dn=pausedtask")
        waitFor(hasText("暂停"))
        compose.onNode(hasText("暂停")).performClick()
        waitFor(hasText("已暂停"))
        compose.onNode(hasText("继续")).performClick()
        waitFor(hasText("已暂停"), present = false)
        compose.onNode(hasText("暂停")).assertExists()
    }

    @Test
    fun togglesWantedFiles() {
        LocalSeeder.assumeNative()
        LocalSeeder(43322, listOf(32_768, 20_000)).use { seeder ->
            add(seeder.magnet)
            val first = hasText("${seeder.name}/part0.bin")
            waitFor(first)
            compose.onNode(first).assertIsOn().performClick()
            compose.waitUntil(60_000) { !TorrentEngine.state.value.tasks.single().files[0].wanted }
            compose.onNode(first).assertIsOff().performClick()
            compose.waitUntil(60_000) { TorrentEngine.state.value.tasks.single().files[0].wanted }
            compose.onNode(first).assertIsOn()
        }
    }

    @Test
    fun removesAfterConfirmation() {
        LocalSeeder.assumeNative()
        add("magnet:?xt=urn:btih:" + "e".repeat(40) + "&dn=keep")
        waitFor(hasText("keep"))
        compose.onNode(hasText("移除")).performClick()
        compose.onNode(hasText("取消")).performClick()
        compose.onNode(hasText("要移除「keep」吗？")).assertDoesNotExist()
        compose.onNode(hasText("移除")).performClick()
        compose.onNode(hasText("移除并保留文件")).performClick()
        waitFor(hasText("已移除任务，已下载的文件保留在本地"))
        waitFor(hasText("keep"), present = false)

        add("magnet:?xt=urn:btih:" + "f".repeat(40) + "&dn=drop")
        waitFor(hasText("drop"))
        compose.onNode(hasText("移除")).performClick()
        compose.onNode(hasText("移除并删除文件")).performClick()
        waitFor(hasText("已移除任务并删除已下载的文件"))
    }

    @Test
    fun showsEngineMessagesInSnackbar() {
        add("not a magnet")
        waitFor(hasText("这不是有效的磁力链接，需要以 magnet:? 开头"))
    }
}

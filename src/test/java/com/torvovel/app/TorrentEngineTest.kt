/*
 * TorrentEngine's own rules for adding magnets and choosing files, driven through the engine
 * object under Robolectric, with a local seeder where a task needs metadata.
 */
package com.torvovel.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TorrentEngineTest {

    @Before
    fun initialize() {
        TorrentEngine.initialize(ApplicationProvider.getApplicationContext())
    }

    /** Runs [action] and returns the first message the engine sends after it. */
    private fun messageAfter(action: () -> Unit): String = runBlocking {
        val message = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(60_000) { TorrentEngine.events.first() } }
        action()
        message.await()
    }

    private fun awaitTask(id: String, predicate: (TorrentTaskUi) -> Boolean = { true }): TorrentTaskUi = runBlocking {
        withTimeout(120_000) {
            TorrentEngine.state.first { state -> state.tasks.any { it.id == id && predicate(it) } }
        }.tasks.first { it.id == id }
    }

    @Test
    fun refusesTextThatIsNotAMagnet() {
        assertEquals("这不是有效的磁力链接，需要以 magnet:? 开头", messageAfter { TorrentEngine.addMagnet("http://example.invalid/a.torrent") })
    }

    @Test
    fun refusesMagnetWithoutInfoHashAndDuplicate() {
        LocalSeeder.assumeNative()
        val zero = "magnet:?xt=urn:btih:" + "0".repeat(40)
        assertEquals("磁力链接缺少有效的 info hash", messageAfter { TorrentEngine.addMagnet(zero) })

        val hash = "1234567890abcdef1234567890abcdef12345678"
        messageAfter { TorrentEngine.addMagnet("magnet:?xt=urn:btih:$hash&dn=first") }
        assertEquals("这个任务已经在下载列表里了", messageAfter { TorrentEngine.addMagnet("magnet:?xt=urn:btih:$hash&dn=second") })
    }

    @Test
    fun appendsFallbackTrackersOnlyWithoutTr() {
        LocalSeeder.assumeNative()
        val bare = "magnet:?xt=urn:btih:aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"
        val tracked = "magnet:?xt=urn:btih:bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb&tr=udp%3A%2F%2F127.0.0.1%3A6969"
        TorrentEngine.addMagnet(bare)
        TorrentEngine.addMagnet(tracked)
        assertEquals(10, awaitTask("a".repeat(40)).magnet.split("&tr=").size - 1)
        assertEquals(tracked, awaitTask("b".repeat(40)).magnet)
    }

    @Test
    fun keepsTheLastWantedFile() {
        LocalSeeder.assumeNative()
        LocalSeeder(43311, listOf(32_768, 20_000)).use { seeder ->
            TorrentEngine.addMagnet(seeder.magnet)
            awaitTask(seeder.id) { it.hasMetadata }
            TorrentEngine.setFileWanted(seeder.id, 0, false)
            awaitTask(seeder.id) { !it.files[0].wanted }
            assertEquals("至少要保留一个文件", messageAfter { TorrentEngine.setFileWanted(seeder.id, 1, false) })
            assertEquals(true, awaitTask(seeder.id).files[1].wanted)
        }
    }
}

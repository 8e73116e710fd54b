/*
 * Starting MainActivity starts DownloadService, which runs in the foreground on its channel with
 * a notification whose text follows TorrentEngine's state.
 */
package com.torvovel.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DownloadServiceTest {

    @Test
    fun activityStartsForegroundServiceWithLiveNotification() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch(MainActivity::class.java).use {
            val intent = shadowOf(app).nextStartedService
            assertEquals(DownloadService::class.java.name, intent.component?.className)
            val service = Robolectric.buildService(DownloadService::class.java, intent).create().get()
            val manager = app.getSystemService(NotificationManager::class.java)!!
            assertEquals(1, shadowOf(service).lastForegroundNotificationId)
            assertEquals("downloads", shadowOf(service).lastForegroundNotification.channelId)
            assertEquals("下载进度", manager.getNotificationChannel("downloads").name)
            fun text(): String {
                shadowOf(Looper.getMainLooper()).idle()
                return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT).orEmpty()
            }
            assertEquals("0 个任务下载中 · ↓ 0 B/s", text())

            LocalSeeder.assumeNative()
            LocalSeeder(43341, listOf(40_000), keepData = false).use { seeder ->
                TorrentEngine.addMagnet(seeder.magnet)
                val deadline = System.currentTimeMillis() + 120_000
                while (!text().startsWith("1 个任务下载中") && System.currentTimeMillis() < deadline) Thread.sleep(200)
                assertEquals("1 个任务下载中", text().substringBefore(" · "))
            }
        }
    }
}

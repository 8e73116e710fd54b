/*
 * A second libtorrent session on 127.0.0.1 that seeds small files the test writes, so a task
 * added through TorrentEngine has a local peer, named in the magnet with x.pe=.
 */
package com.torvovel.app

import java.io.File
import java.nio.file.Files
import org.junit.Assume
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo

/**
 * Seeds one file, or a folder of several when [fileSizes] has more than one; every size but the
 * last should be a multiple of 16 KiB, the piece size, or the torrent gets pad files between them.
 * With [keepData] false the files are deleted once the torrent is made.
 */
class LocalSeeder(
    port: Int,
    fileSizes: List<Int>,
    keepData: Boolean = true,
) : AutoCloseable {

    private val session = SessionManager()
    val name: String = "seed$port"
    val magnet: String
    /** The task id TorrentEngine gives this torrent: its best info hash in hex. */
    val id: String

    init {
        val parent = Files.createTempDirectory("seeder").toFile()
        val root = File(parent, name)
        root.mkdirs()
        val content = if (fileSizes.size == 1) File(root, "$name.bin") else root
        fileSizes.forEachIndexed { index, size ->
            val file = if (fileSizes.size == 1) content else File(root, "part$index.bin")
            file.writeBytes(ByteArray(size) { (it * 31 + index + port).toByte() })
        }
        val info = TorrentInfo.bdecode(TorrentBuilder().path(content).generate().entry().bencode())
        val settings = SettingsPack().listenInterfaces("127.0.0.1:$port")
        settings.setEnableDht(false)
        settings.setEnableLsd(false)
        // Without its data the peer still hands out the metadata, so a download of it stays at 0%.
        if (!keepData) content.deleteRecursively()
        session.start(SessionParams(settings))
        session.download(info, if (fileSizes.size == 1) root else parent)
        id = info.infoHashes().best.toHex()
        magnet = info.makeMagnetUri() + "&x.pe=127.0.0.1:$port"
    }

    override fun close() {
        session.stop()
    }

    companion object {
        /**
         * True where libtorrent4j's native library must load: always on x86_64 Linux, the only
         * machine it is served for, so a load failure there fails the test; elsewhere if it loads.
         */
        fun nativeExpected(): Boolean =
            System.getProperty("os.arch") in setOf("amd64", "x86_64") || runCatching { SettingsPack() }.isSuccess

        /** Skips the calling test where no native library is expected. */
        fun assumeNative() {
            Assume.assumeTrue("no libtorrent4j native library here", nativeExpected())
        }
    }
}

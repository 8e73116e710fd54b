/*
 * Runs one process-wide BitTorrent session for magnet links and publishes its progress as a
 * StateFlow of UI state, with one-off text messages sent on a separate SharedFlow. initialize must
 * come first: it loads saved tasks from shared preferences and shows them as placeholders.
 * ensureStarted, or addMagnet, then starts the session on demand, and a ticker rebuilds the task
 * list every REFRESH_INTERVAL_MS. Every public action after initialize runs as a coroutine on one
 * engine thread, where it changes the records map, writes it back with persist and ends with
 * refreshNow. The records map is the saved source of truth; the session handles are looked up by
 * info-hash hex id each time they are needed.
 */
package com.torvovel.app

import android.content.Context
import android.os.Environment
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t

object TorrentEngine {

    /**
     * Appended to a magnet only when it carries no tracker parameter at all. A magnet that already
     * lists even one tracker is left exactly as given.
     */
    private val FALLBACK_TRACKERS = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.demonii.com:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://exodus.desync.com:6969/announce",
        "udp://opentracker.io:6969/announce",
        "udp://tracker.dler.org:6969/announce",
        "udp://tracker.tiny-vps.com:6969/announce",
        "https://tracker.torrent.eu.org:443/announce",
        "udp://tracker.qu.ax:6969/announce",
    )

    /**
     * Matches a tr= parameter that follows either ? or &, in any letter case, and has a non-empty
     * value. A bare "tr=" with nothing after it does not count as a tracker.
     */
    private val TRACKER_PARAM_REGEX = Regex("[?&]tr=[^&]+", RegexOption.IGNORE_CASE)

    /**
     * The executor has a single daemon thread, so blocks launched on scope run one after another.
     * The only suspension point is the ticker's delay, so the launched blocks never interleave and
     * can share the unsynchronized fields below.
     */
    private val engineDispatcher =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "torvovel-engine").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed launch, such as an exception inside an action, from
     * cancelling the ticker or any later action.
     */
    private val scope = CoroutineScope(SupervisorJob() + engineDispatcher)

    private val _state = MutableStateFlow(EngineUiState())
    val state: StateFlow<EngineUiState> = _state.asStateFlow()

    /**
     * Emitted with tryEmit so the engine thread never suspends. With a slow collector, messages
     * beyond 32 buffered ones are dropped, and with no collector they are not kept at all.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val events: SharedFlow<String> = _events.asSharedFlow()

    private lateinit var appContext: Context
    private var initialized = false
    private var started = false
    private var manager: SessionManager? = null
    private var ticker: Job? = null

    /**
     * Keyed by the lowercase-hex info hash. Insertion order is kept, and it is the order tasks
     * appear in the published list and in the saved JSON.
     */
    private val records = linkedMapOf<String, TaskRecord>()
    /**
     * In-memory only, so after a restart every task gets its saved file selection pushed to its
     * handle once more.
     */
    private val selectionApplied = hashSetOf<String>()

    /**
     * Returns the magnet to hand to the session together with the number of trackers added. For
     * example, a magnet with no tr parameter gets ten URL-encoded "&tr=" parameters appended and a
     * count of 10. A magnet with any tr parameter comes back unchanged with 0, which the add
     * message uses to decide whether to mention trackers.
     */
    private fun withPublicTrackers(magnet: String): Pair<String, Int> {
        if (TRACKER_PARAM_REGEX.containsMatchIn(magnet)) {
            return magnet to 0
        }
        val suffix =
            FALLBACK_TRACKERS.joinToString(separator = "") { tracker ->
                "&tr=" + URLEncoder.encode(tracker, StandardCharsets.UTF_8.name())
            }
        return (magnet + suffix) to FALLBACK_TRACKERS.size
    }

    /**
     * Idempotent, because only the first call has any effect. It keeps the application context so
     * the object does not hold an activity.
     */
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        appContext = context.applicationContext

        // Uses app-specific external storage, so no storage permission is needed. It falls back to
        // an internal "Download" folder when external storage is unavailable.
        val downloadDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, "Download")
        downloadDir.mkdirs()

        // Tasks appear right away as placeholders, before any session exists, so the list survives
        // a restart even if the engine never starts.
        loadRecords()
        _state.update { old ->
            old.copy(
                tasks = records.values.map { it.placeholder() },
                downloadDir = downloadDir.absolutePath,
            )
        }
    }

    /**
     * Does nothing before initialize. Repeated calls are harmless because startSession returns
     * early once started is true.
     */
    fun ensureStarted() {
        if (!initialized) return
        scope.launch {
            startSession()
        }
    }

    /**
     * Clears the shown error before trying again, so a second failure replaces the old message
     * rather than being confused with it.
     */
    fun retryStart() {
        if (!initialized) return
        scope.launch {
            if (started) return@launch
            _state.update { it.copy(error = null) }
            startSession()
        }
    }

    /**
     * Validates step by step and reports each failure as a message: the magnet: prefix, a parse by
     * the library, and a non-zero best info hash. Only a magnet that passes all three becomes a
     * task.
     */
    fun addMagnet(raw: String) {
        if (!initialized) return
        scope.launch {
            val magnet = raw.trim()
            if (!magnet.startsWith("magnet:?", ignoreCase = true)) {
                _events.tryEmit("这不是有效的磁力链接，需要以 magnet:? 开头")
                return@launch
            }

            val parsed =
                runCatching { AddTorrentParams.parseMagnetUri(magnet) }
                    .getOrElse { error ->
                        _events.tryEmit("磁力链接解析失败：${error.message ?: "格式不正确"}")
                        return@launch
                    }

            val hash = runCatching { parsed.infoHashes.best }.getOrNull()
            if (hash == null || hash.isAllZeros) {
                _events.tryEmit("磁力链接缺少有效的 info hash")
                return@launch
            }

            // The hex info hash is the task id everywhere, so adding the same torrent twice is
            // refused even when the two links differ in trackers or name.
            val id = hash.toHex()
            if (records.containsKey(id)) {
                _events.tryEmit("这个任务已经在下载列表里了")
                return@launch
            }

            // Called directly, not launched, so the session is up, or has failed, before the
            // checks below. If it failed, the task is not recorded.
            startSession()
            val engine = manager
            if (engine == null || !started) {
                _events.tryEmit("BT 引擎尚未就绪，请稍后重试")
                return@launch
            }

            // Every new task saves into the current shared download directory. The path is stored
            // per record so later changes to that directory do not move existing tasks.
            val saveDir = File(_state.value.downloadDir)

            val (trackersEnhancedMagnet, trackerCount) = withPublicTrackers(magnet)

            val record =
                TaskRecord(
                    id = id,
                    magnet = trackersEnhancedMagnet,
                    name = parsed.name?.trim().orEmpty(),
                    savePath = saveDir.absolutePath,
                    paused = false,
                )

            // Saved before the download call so it is written even if the process dies mid-add.
            // The catch below removes it again and re-persists if the session rejects the magnet.
            records[id] = record
            persist()

            try {
                saveDir.mkdirs()
                engine.download(record.magnet, saveDir, torrent_flags_t())
            } catch (error: Throwable) {
                records.remove(id)
                persist()
                _events.tryEmit("添加下载失败：${error.message ?: "未知错误"}")
                refreshNow()
                return@launch
            }

            refreshNow()
            val suffix = if (trackerCount > 0) "，并自动补充 $trackerCount 个公共 Tracker，正在获取种子元数据…" else "，正在获取种子元数据…"
            _events.tryEmit("已添加下载任务${suffix}")
        }
    }

    /**
     * The paused flag is stored on the record as well as applied to the handle. refreshNow
     * re-pauses from that flag on every tick, so a handle that was re-added unpaused at startup
     * still ends up paused.
     */
    fun setPaused(taskId: String, paused: Boolean) {
        scope.launch {
            val record = records[taskId] ?: return@launch
            record.paused = paused

            val handle = findHandle(record.id)
            if (handle != null && handle.isValid) {
                runCatching {
                    if (paused) handle.pause() else handle.resume()
                }
            }

            persist()
            refreshNow()
        }
    }

    /**
     * Changes only work once metadata is known, since the file count comes from the torrent info.
     * An index outside 0 until fileCount is ignored without any message.
     */
    fun setFileWanted(taskId: String, fileIndex: Int, wanted: Boolean) {
        scope.launch {
            val record = records[taskId] ?: return@launch
            val handle = findHandle(record.id) ?: return@launch
            if (!handle.isValid) return@launch

            val status = runCatching { handle.status() }.getOrElse { return@launch }
            if (!status.hasMetadata()) {
                _events.tryEmit("种子元数据尚未获取完成，请稍后再选择文件")
                return@launch
            }

            val fileStorage = handle.torrentFile().files()
            val fileCount = fileStorage.numFiles()
            if (fileIndex !in 0 until fileCount) return@launch

            // Ignored indices outside the current file range are not counted. For example, with 3
            // files and ignored {0, 5}, currentWanted is 2, so one more file may be unchecked, but
            // after that the last wanted file cannot be.
            val currentWanted = fileCount - record.ignored.count { it in 0 until fileCount }
            if (!wanted && currentWanted <= 1) {
                _events.tryEmit("至少要保留一个文件")
                return@launch
            }

            if (wanted) {
                record.ignored.remove(fileIndex)
            } else {
                record.ignored.add(fileIndex)
            }

            // The record changes even if the priority call fails. The handle then shows the old
            // priority and refreshNow reports wanted from the handle's priorities.
            runCatching {
                handle.filePriority(fileIndex, if (wanted) Priority.DEFAULT else Priority.IGNORE)
            }

            persist()
            refreshNow()
        }
    }

    /**
     * An unknown id does nothing. Only the session's handle can delete a task's files, so without
     * one a removal that deletes files keeps the task and says so. Clearing selectionApplied means
     * a later task with the same hash gets its selection applied again from the start.
     */
    fun removeTask(taskId: String, deleteFiles: Boolean) {
        scope.launch {
            val record = records[taskId] ?: return@launch
            val handle = findHandle(record.id)
            if (deleteFiles && (handle == null || !handle.isValid)) {
                _events.tryEmit("BT 引擎中还没有这个任务，无法删除文件，请稍后重试或选择保留文件")
                return@launch
            }
            records.remove(taskId)
            selectionApplied.remove(taskId)

            if (handle != null && handle.isValid) {
                runCatching {
                    val engine = manager
                    if (deleteFiles) {
                        // DELETE_FILES asks the session to delete the downloaded data as well.
                        // Without it, only the torrent is removed and files stay in savePath.
                        engine?.remove(handle, SessionHandle.DELETE_FILES)
                    } else {
                        engine?.remove(handle)
                    }
                }
            }

            persist()
            refreshNow()
            _events.tryEmit(if (deleteFiles) "已移除任务并删除已下载的文件" else "已移除任务，已下载的文件保留在本地")
        }
    }

    /**
     * Runs on the engine thread and is guarded by started, so at most one SessionManager is
     * created. Any exception in configuration, start or recovery lands in onFailure and leaves the
     * engine marked not started with a visible error.
     */
    private fun startSession() {
        if (started || !initialized) return

        _state.update { it.copy(starting = true, error = null) }

        runCatching {
            val params = SessionParams()

            params.settings.apply {
                setEnableDht(true)
                setEnableLsd(false)
                // 8 * 1024 * 1024 is 8,388,608 bytes, the largest torrent metadata the session
                // will accept from peers.
                setMaxMetadataSize(8 * 1024 * 1024)

                activeDownloads(5)
                activeSeeds(5)
                activeLimit(12)
                connectionsLimit(500)

                // These settings have no named setter here, so they are set through the native
                // settings enum's integer key.
                setInteger(settings_pack.int_types.connection_speed.swigValue(), 50)
                setInteger(settings_pack.int_types.peer_connect_timeout.swigValue(), 8)
                setInteger(settings_pack.int_types.handshake_timeout.swigValue(), 8)
                setInteger(settings_pack.int_types.peer_timeout.swigValue(), 60)
                setInteger(settings_pack.int_types.request_timeout.swigValue(), 30)
                setInteger(settings_pack.int_types.max_out_request_queue.swigValue(), 1000)
                setInteger(settings_pack.int_types.unchoke_slots_limit.swigValue(), 16)

                setInteger(settings_pack.int_types.torrent_connect_boost.swigValue(), 30)
                setInteger(settings_pack.int_types.max_peerlist_size.swigValue(), 5000)
                setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 30)

                // Announces to every tracker in every tier instead of stopping at the first that
                // answers, which helps magnets carrying the many appended fallback trackers.
                setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
                setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
            }

            val engine = SessionManager()
            engine.start(params)
            manager = engine
            started = true

            // Recovery path for persisted tasks from previous app runs.
            for (record in records.values) {
                try {
                    val saveDir = File(record.savePath)
                    saveDir.mkdirs()
                    // Stored magnets were already enhanced when added, so this normally adds
                    // nothing. It only appends trackers to saved magnets that lack a tr parameter.
                    // One task failing to re-add is reported and does not stop the others.
                    val (enhancedMagnet, _) = withPublicTrackers(record.magnet)
                    engine.download(enhancedMagnet, saveDir, torrent_flags_t())
                } catch (error: Throwable) {
                    val label = record.name.ifBlank { record.id.take(8) }
                    _events.tryEmit("恢复任务「$label」失败：${error.message ?: "未知错误"}")
                }
            }

            // ready is set before the first refresh so the UI leaves the starting state even if no
            // tasks exist.
            _state.update { it.copy(ready = true, starting = false, error = null) }
            startTicker()
            refreshNow()
        }.onFailure { error ->
            manager = null
            started = false
            _state.update {
                it.copy(
                    starting = false,
                    ready = false,
                    error = "BT 引擎启动失败：${error.message ?: error.javaClass.simpleName}",
                )
            }
        }
    }

    /**
     * Cancels any earlier ticker so two loops never refresh at once. The loop ends when the job is
     * cancelled, since delay and isActive both observe cancellation.
     */
    private fun startTicker() {
        ticker?.cancel()
        ticker =
            scope.launch {
                while (isActive) {
                    delay(REFRESH_INTERVAL_MS)
                    refreshNow()
                }
            }
    }

    /**
     * Returns null when there is no session, when the id is not valid hex, or when the session has
     * no torrent with that hash.
     */
    private fun findHandle(taskId: String): TorrentHandle? {
        return runCatching { manager?.find(Sha1Hash.parseHex(taskId)) }.getOrNull()
    }

    /**
     * Rebuilds the whole task list from records plus live handle status and replaces the state in
     * one update. Without a session it publishes placeholders only, so saved tasks stay visible.
     */
    private fun refreshNow() {
        val engine = manager
        if (!started || engine == null) {
            _state.update { old -> old.copy(tasks = records.values.map { it.placeholder() }) }
            return
        }

        var recordsChanged = false

        val tasks =
            records.values.map { record ->
                val handle = findHandle(record.id)
                // A task whose handle is gone, for example after a failed re-add, is still shown,
                // as a queued or paused placeholder.
                if (handle == null || !handle.isValid) {
                    return@map record.placeholder()
                }

                val status =
                    runCatching { handle.status() }
                        .getOrElse { error -> return@map record.placeholder(error.message) }

                if (record.paused) {
                    runCatching { handle.pause() }
                }

                val hasMetadata = status.hasMetadata()
                val torrentState = status.state()
                var totalSize = 0L
                var totalDone = 0L
                var progress = 0f
                var files = emptyList<TorrentFileUi>()
                var displayName = record.name.ifBlank { "磁力任务 ${record.id.take(8)}" }

                // Finished or seeding counts only once metadata exists. Before that, the size and
                // file list are unknown and the task must not look complete.
                val finishedFromStatus = hasMetadata && (
                    status.isFinished ||
                    torrentState == TorrentStatus.State.FINISHED ||
                    torrentState == TorrentStatus.State.SEEDING
                )

                if (hasMetadata) {
                    try {
                        val fileStorage = handle.torrentFile().files()
                        val fileCount = fileStorage.numFiles()

                        // The saved file selection is pushed to the handle once per task.
                        if (fileCount > 0 && !selectionApplied.contains(record.id)) {
                            if (record.ignored.isNotEmpty()) {
                                val priorities =
                                    Array(fileCount) { index ->
                                        if (index in record.ignored) Priority.IGNORE else Priority.DEFAULT
                                    }
                                runCatching { handle.prioritizeFiles(priorities) }
                            }
                            selectionApplied.add(record.id)
                        }

                        val progressArray = runCatching { handle.fileProgress() }.getOrNull()
                        val priorityArray = runCatching { handle.filePriorities() }.getOrNull()

                        val uiFiles =
                            buildList(fileCount) {
                                for (index in 0 until fileCount) {
                                    // The handle's live priorities win. The saved ignored set is
                                    // used only when priorities could not be read or are shorter
                                    // than the file list.
                                    val wanted =
                                        if (priorityArray != null && index < priorityArray.size) {
                                            priorityArray[index] != Priority.IGNORE
                                        } else {
                                            index !in record.ignored
                                        }
                                    val done =
                                        progressArray
                                            ?.getOrNull(index)
                                            ?.coerceAtLeast(0L)
                                            ?: 0L

                                    add(
                                        TorrentFileUi(
                                            index = index,
                                            path = fileStorage.filePath(index),
                                            size = fileStorage.fileSize(index),
                                            done = done,
                                            wanted = wanted,
                                        ),
                                    )
                                }
                            }

                        files = uiFiles

                        // Totals cover wanted files only, with each file's done capped at its
                        // size. For example, wanted files of 100 and 300 bytes with 100 and 150
                        // done give 250 of 400 and a progress of 0.625.
                        val wantedFiles = uiFiles.filter { it.wanted }
                        totalSize = wantedFiles.sumOf { it.size }
                        totalDone = wantedFiles.sumOf { it.done.coerceAtMost(it.size) }
                        progress =
                            if (totalSize > 0) {
                                (totalDone.toFloat() / totalSize.toFloat()).coerceIn(0f, 1f)
                            } else {
                                0f
                            }

                        // Once metadata exists, the torrent's own name replaces the name from the
                        // magnet. recordsChanged makes sure it is saved once after the loop, not
                        // once per task.
                        val torrentName = status.name().trim()
                        if (torrentName.isNotEmpty() && torrentName != record.name) {
                            record.name = torrentName
                            recordsChanged = true
                        }

                        displayName = record.name.ifBlank { "磁力任务 ${record.id.take(8)}" }
                    } catch (error: Throwable) {
                        // If reading file details fails, the task still shows with zero totals and
                        // a name taken from the record, the status or the id.
                        displayName = record.name.ifBlank {
                            status.name().ifBlank { "磁力任务 ${record.id.take(8)}" }
                        }
                    }
                } else if (status.name().isNotBlank() && record.name.isBlank()) {
                    displayName = status.name()
                }

                // Order matters here. A user pause hides every other state, checking comes before
                // the metadata test, and completed is shown only with metadata.
                val uiStatus =
                    when {
                        record.paused -> TaskStatus.PAUSED
                        torrentState == TorrentStatus.State.CHECKING_FILES ||
                            torrentState == TorrentStatus.State.CHECKING_RESUME_DATA -> TaskStatus.CHECKING
                        !hasMetadata -> TaskStatus.FETCHING_METADATA
                        finishedFromStatus -> TaskStatus.COMPLETED
                        else -> TaskStatus.DOWNLOADING
                    }

                val errorCode = status.errorCode()
                val uiError =
                    if (errorCode.isError && !finishedFromStatus) {
                        errorCode.message
                    } else {
                        null
                    }

                TorrentTaskUi(
                    id = record.id,
                    magnet = record.magnet,
                    name = displayName,
                    status = uiStatus,
                    hasMetadata = hasMetadata,
                    progress = if (finishedFromStatus) 1f else progress,
                    downloadedBytes = if (finishedFromStatus) totalSize else totalDone,
                    totalBytes = totalSize,
                    downloadRate = if (record.paused) 0L else status.downloadRate().toLong().coerceAtLeast(0L),
                    uploadRate = if (record.paused) 0L else status.uploadRate().toLong().coerceAtLeast(0L),
                    peerCount = if (record.paused) 0 else status.numPeers().coerceAtLeast(0),
                    seedCount = if (record.paused) 0 else status.numSeeds().coerceAtLeast(0),
                    files = files,
                    savePath = record.savePath,
                    error = uiError,
                )
            }

        if (recordsChanged) {
            persist()
        }

        // Session-wide figures fall back to 0 when a call throws, and negatives are clamped, so
        // the header never shows a negative value.
        val dhtNodes = runCatching { engine.dhtNodes() }.getOrDefault(0L).toInt().coerceAtLeast(0)
        val downRate = runCatching { engine.downloadRate() }.getOrDefault(0L).coerceAtLeast(0L)
        val upRate = runCatching { engine.uploadRate() }.getOrDefault(0L).coerceAtLeast(0L)

        _state.update {
            it.copy(
                ready = true,
                starting = false,
                dhtNodes = dhtNodes,
                downRate = downRate,
                upRate = upRate,
                tasks = tasks,
            )
        }
    }

    /**
     * Builds the view of a task with no live data: zero progress and rates, no files, and a name
     * that falls back to the first 8 hex digits of the id. It is queued unless the record is
     * paused.
     */
    private fun TaskRecord.placeholder(error: String? = null): TorrentTaskUi {
        return TorrentTaskUi(
            id = id,
            magnet = magnet,
            name = name.ifBlank { "磁力任务 ${id.take(8)}" },
            status = if (paused) TaskStatus.PAUSED else TaskStatus.QUEUED,
            hasMetadata = false,
            progress = 0f,
            downloadedBytes = 0L,
            totalBytes = 0L,
            downloadRate = 0L,
            uploadRate = 0L,
            peerCount = 0,
            seedCount = 0,
            files = emptyList(),
            savePath = savePath,
            error = error,
        )
    }

    /**
     * Reads the saved JSON array of tasks and skips entries that are not objects or lack an id or
     * magnet. A parse error stops the loop, but tasks read before it are kept.
     */
    private fun loadRecords() {
        records.clear()
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_TASKS, "[]") ?: "[]"

        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val magnet = item.optString("magnet")
                if (magnet.isBlank()) continue

                val ignored = linkedSetOf<Int>()
                val ignoredArray = item.optJSONArray("ignored") ?: JSONArray()
                for (position in 0 until ignoredArray.length()) {
                    // optInt gives 0 for a value that is not a number, so a malformed entry
                    // becomes index 0 rather than being skipped.
                    ignored.add(ignoredArray.optInt(position))
                }

                records[id] =
                    TaskRecord(
                        id = id,
                        magnet = magnet,
                        name = item.optString("name"),
                        savePath = item.optString("savePath", _state.value.downloadDir),
                        paused = item.optBoolean("paused", false),
                        ignored = ignored,
                        addedAt = item.optLong("addedAt", System.currentTimeMillis()),
                    )
            }
        }
    }

    /**
     * Rewrites the full task list on every call rather than patching it. apply() writes
     * asynchronously, so the call does not block the engine thread.
     */
    private fun persist() {
        if (!initialized) return

        runCatching {
            val array = JSONArray()
            for (record in records.values) {
                array.put(
                    JSONObject()
                        .put("id", record.id)
                        .put("magnet", record.magnet)
                        .put("name", record.name)
                        .put("savePath", record.savePath)
                        .put("paused", record.paused)
                        .put("ignored", JSONArray(record.ignored.toList()))
                        .put("addedAt", record.addedAt),
                )
            }

            appContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TASKS, array.toString())
                .apply()
        }
    }

    private const val PREFS_NAME = "torvovel_store"
    private const val KEY_TASKS = "tasks"
    /**
     * The ticker refreshes twice a second. Each refresh reads the status of every task's handle.
     */
    private const val REFRESH_INTERVAL_MS = 500L
}

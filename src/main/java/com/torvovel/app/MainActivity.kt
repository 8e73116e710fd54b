/*
 * The app's only screen: starts TorrentEngine and the download service, then shows the engine
 * state, a field for adding a magnet link and the task list with its per-task actions, and every
 * engine message in a snackbar.
 */
package com.torvovel.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.torvovel.app.ui.StatusBadge
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TorrentEngine.initialize(this)
        TorrentEngine.ensureStarted()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        startForegroundService(Intent(this, DownloadService::class.java))
        setContent {
            MaterialTheme {
                MainScreen()
            }
        }
    }
}

/**
 * Readable size in B, KB, MB, GB or TB, with one decimal above bytes: 1536 gives "1.5 KB".
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024.0 && unit < units.size - 1) {
        value /= 1024.0
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

internal fun formatRate(bytesPerSecond: Long): String = formatBytes(bytesPerSecond) + "/s"

@Composable
private fun MainScreen() {
    val state by TorrentEngine.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(Unit) {
        TorrentEngine.events.collect { snackbarHostState.showSnackbar(it) }
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EngineHeader(state)
            AddMagnetRow()
            if (state.tasks.isEmpty()) {
                Text("暂无下载任务", style = MaterialTheme.typography.bodyMedium)
            }
            for (task in state.tasks) {
                TaskCard(task)
            }
        }
    }
}

@Composable
private fun EngineHeader(state: EngineUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val engineText =
            when {
                state.error != null -> "启动失败"
                state.ready -> "已就绪"
                state.starting -> "启动中…"
                else -> "未启动"
            }
        Text("BT 引擎：$engineText", style = MaterialTheme.typography.titleMedium)
        Text("DHT 节点：${state.dhtNodes}")
        Text("总速度：↓ ${formatRate(state.downRate)} · ↑ ${formatRate(state.upRate)}")
        Text("下载目录：${state.downloadDir}", style = MaterialTheme.typography.bodySmall)
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = { TorrentEngine.retryStart() }) { Text("重试") }
        }
    }
}

@Composable
private fun AddMagnetRow() {
    var text by rememberSaveable { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("磁力链接") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Button(onClick = { TorrentEngine.addMagnet(text) }) { Text("添加") }
    }
}

@Composable
private fun TaskCard(task: TorrentTaskUi) {
    var confirmRemove by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(task.name, style = MaterialTheme.typography.titleSmall)
            StatusBadge(task.status)
            LinearProgressIndicator(progress = { task.progress }, modifier = Modifier.fillMaxWidth())
            Text("${formatBytes(task.downloadedBytes)} / ${formatBytes(task.totalBytes)} · ${(task.progress * 100).toInt()}%")
            Text("↓ ${formatRate(task.downloadRate)} · ↑ ${formatRate(task.uploadRate)}")
            Text("节点 ${task.peerCount} · 做种 ${task.seedCount}")
            task.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (task.hasMetadata) {
                for (file in task.files) {
                    FileRow(task.id, file)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val paused = task.status == TaskStatus.PAUSED
                OutlinedButton(onClick = { TorrentEngine.setPaused(task.id, !paused) }) {
                    Text(if (paused) "继续" else "暂停")
                }
                OutlinedButton(onClick = { confirmRemove = true }) { Text("移除") }
            }
        }
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("移除任务") },
            text = { Text("要移除「${task.name}」吗？") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = { confirmRemove = false; TorrentEngine.removeTask(task.id, false) }) {
                        Text("移除并保留文件")
                    }
                    TextButton(onClick = { confirmRemove = false; TorrentEngine.removeTask(task.id, true) }) {
                        Text("移除并删除文件")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun FileRow(taskId: String, file: TorrentFileUi) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().toggleable(
            value = file.wanted,
            role = Role.Checkbox,
            onValueChange = { TorrentEngine.setFileWanted(taskId, file.index, it) },
        ),
    ) {
        Checkbox(checked = file.wanted, onCheckedChange = null)
        Column {
            Text(file.path, style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { file.progress }, modifier = Modifier.fillMaxWidth())
            Text("${formatBytes(file.done)} / ${formatBytes(file.size)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

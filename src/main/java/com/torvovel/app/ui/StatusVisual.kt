/*
 * Groups a status label, Compose color tint and vector icon into one value visible only within
 * this file, maps each TaskStatus to it and draws it as a small badge.
 */
package com.torvovel.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.torvovel.app.TaskStatus

private data class StatusVisual(val label: String, val tint: Color, val icon: ImageVector)

/**
 * Gives each of the six states its own label, tint and icon.
 */
private fun TaskStatus.visual(): StatusVisual =
    when (this) {
        TaskStatus.QUEUED -> StatusVisual("排队中", Color(0xFF757575), Icons.Filled.DateRange)
        TaskStatus.FETCHING_METADATA -> StatusVisual("获取元数据", Color(0xFF6A1B9A), Icons.Filled.Search)
        TaskStatus.CHECKING -> StatusVisual("校验中", Color(0xFFEF6C00), Icons.Filled.Refresh)
        TaskStatus.DOWNLOADING -> StatusVisual("下载中", Color(0xFF1565C0), Icons.Filled.KeyboardArrowDown)
        TaskStatus.COMPLETED -> StatusVisual("已完成", Color(0xFF2E7D32), Icons.Filled.CheckCircle)
        TaskStatus.PAUSED -> StatusVisual("已暂停", Color(0xFF5D4037), Icons.Filled.Info)
    }

/**
 * Draws the status icon and label in the status tint.
 */
@Composable
fun StatusBadge(status: TaskStatus) {
    val visual = status.visual()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(visual.icon, contentDescription = null, tint = visual.tint, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(visual.label, color = visual.tint, style = MaterialTheme.typography.labelMedium)
    }
}

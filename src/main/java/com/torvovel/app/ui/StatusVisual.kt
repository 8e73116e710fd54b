/*
 * Groups a status label, Compose color tint and vector icon into one value visible only within
 * this file.
 */
package com.torvovel.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class StatusVisual(val label: String, val tint: Color, val icon: ImageVector)

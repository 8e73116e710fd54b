/*
 * Holds one task's stored state, with mutable name, paused flag and ignored set; addedAt defaults
 * to creation time.
 */
package com.torvovel.app

internal data class TaskRecord(
    val id: String,
    val magnet: String,
    var name: String,
    val savePath: String,
    var paused: Boolean,
    val ignored: MutableSet<Int> = mutableSetOf(),
    val addedAt: Long = System.currentTimeMillis()
)

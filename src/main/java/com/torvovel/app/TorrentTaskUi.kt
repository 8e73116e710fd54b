/*
 * Immutable per-task display snapshot combining status, byte counts, transfer rates, peer and seed
 * counts, and per-file entries; error defaults to null.
 */
package com.torvovel.app

data class TorrentTaskUi(
    val id: String,
    val magnet: String,
    val name: String,
    val status: TaskStatus,
    val hasMetadata: Boolean,
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val downloadRate: Long,
    val uploadRate: Long,
    val peerCount: Int,
    val seedCount: Int,
    val files: List<TorrentFileUi>,
    val savePath: String,
    val error: String? = null
)

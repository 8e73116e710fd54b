/*
 * Immutable engine-wide display snapshot: the task list, the download directory, whether the
 * session is starting or ready, its start error, and the DHT node count and total rates.
 */
package com.torvovel.app

data class EngineUiState(
    val tasks: List<TorrentTaskUi> = emptyList(),
    val downloadDir: String = "",
    val ready: Boolean = false,
    val starting: Boolean = false,
    val error: String? = null,
    val dhtNodes: Int = 0,
    val downRate: Long = 0L,
    val upRate: Long = 0L
)

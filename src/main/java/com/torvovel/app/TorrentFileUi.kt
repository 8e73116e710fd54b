/*
 * Per-file display snapshot whose progress and completion are derived from size and done bytes.
 */
package com.torvovel.app

data class TorrentFileUi(
    val index: Int,
    val path: String,
    val size: Long,
    val done: Long,
    val wanted: Boolean
) {
    /**
     * Zero size gives 0, and overshoot clamps, so 150 done of 100 gives 1.
     */
    val progress: Float
        get() = if (size > 0L) (done.toFloat() / size.toFloat()).coerceIn(0f, 1f) else 0f

    val completed: Boolean
        get() = size > 0L && done >= size
}

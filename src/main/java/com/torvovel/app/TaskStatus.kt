/*
 * Lists the six states a task can report, from queued to paused.
 */
package com.torvovel.app

enum class TaskStatus {
    QUEUED,
    FETCHING_METADATA,
    CHECKING,
    DOWNLOADING,
    COMPLETED,
    PAUSED
}

package com.obvotec.agylia.agylia.Util

/**
 * Download state of a catalogue item. The constant name is what CatalogueItem stores and parses
 * back, so names must not change.
 */
enum class DownloadState {
    DEFAULT,
    QUEUED,
    PROCESSING,
    DOWNLOADING,
    DOWNLOADED
}

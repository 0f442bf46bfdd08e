package com.caldarel.downloader

/** One published patch: take a device running [fromVersionCode] whose APK hashes to
 *  [fromSha256], download [size] bytes at [url] (sha256 [sha256]) and apply them onto that base
 *  to rebuild the full new APK. */
data class PatchSpec(
    val fromVersionCode: Long,
    val fromSha256: String,
    val url: String,
    val size: Long,
    val sha256: String
)

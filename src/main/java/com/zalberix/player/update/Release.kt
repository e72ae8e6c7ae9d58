package com.zalberix.player.update

/** Uma release publicada do Player, como descrita no `latest.json`. */
data class Release(
    val versionCode: Long,
    val versionName: String,
    /** URL absoluta do APK. */
    val apkUrl: String,
    /** SHA-256 do APK, 64 hex minúsculos. */
    val sha256: String,
    /** Tamanho do APK em bytes; 0 quando não informado. */
    val size: Long,
    val minSdk: Int,
    val notes: String?,
)

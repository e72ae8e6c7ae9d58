/*
 * Reports the used and free space of the filesystem holding filesDir, in mebibytes rounded down by
 * integer division.
 */
package com.zalberix.player.util

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Storage of the app's data partition, in whole megabytes. */
class StorageMetrics @Inject constructor(@ApplicationContext private val context: Context) {
    fun usedMb(): Long = context.filesDir.let { it.totalSpace - it.freeSpace } / MB

    fun freeMb(): Long = context.filesDir.usableSpace / MB

    private companion object {
        /**
         * This is 1,048,576 bytes, so 1,572,864 bytes reports as 1.
         */
        const val MB = 1024L * 1024L
    }
}

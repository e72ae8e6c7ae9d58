/*
 * Picks between two fixed RAM policies: a normal one and a reduced one with capped image size,
 * RGB565 images, no secondary video, release after use and smaller playback buffers. detect reads
 * the low-RAM flag, per-app memory class and total memory from ActivityManager, converts bytes to
 * MiB and passes them to choose, which returns LOW if any one signal is low. A memory class or
 * total of zero or less does not count as low.
 */
package com.zalberix.player.memory

import android.app.ActivityManager
import android.content.Context

/**
 * RAM policy. [choose] is pure and can be tested without a Context; [detect] reads the
 * device values from the ActivityManager.
 */
data class MemoryProfile(
    val low: Boolean,
    val maxImageWidth: Int,
    val maxImageHeight: Int,
    val rgb565: Boolean,
    val secondaryVideo: Boolean,
    val releaseAfterUse: Boolean,
    val bufferMinMs: Int,
    val bufferMaxMs: Int,
    val bufferBytes: Int,
) {
    companion object {
        const val LOW_MEMORY_CLASS_MB = 96
        const val LOW_TOTAL_MB = 1_200L

        val NORMAL = MemoryProfile(
            low = false,
            maxImageWidth = 0,
            maxImageHeight = 0,
            rgb565 = false,
            secondaryVideo = true,
            releaseAfterUse = false,
            bufferMinMs = 5_000,
            bufferMaxMs = 15_000,
            bufferBytes = 16 * 1024 * 1024,
        )

        val LOW = MemoryProfile(
            low = true,
            maxImageWidth = 1_280,
            maxImageHeight = 720,
            rgb565 = true,
            secondaryVideo = false,
            releaseAfterUse = true,
            bufferMinMs = 1_500,
            bufferMaxMs = 3_000,
            bufferBytes = 4 * 1024 * 1024,
        )

        /**
         * Any single signal is enough: a memory class of 128 with a total of 1,024 MiB gives LOW,
         * because 1,024 lies in 1..1,200. A total of 0 with a class of 512 and no flag gives
         * NORMAL.
         */
        fun choose(lowRamFlag: Boolean, memoryClassMb: Int, totalMb: Long): MemoryProfile =
            if (lowRamFlag || memoryClassMb in 1..LOW_MEMORY_CLASS_MB ||
                (totalMb in 1..LOW_TOTAL_MB)
            ) {
                LOW
            } else {
                NORMAL
            }

        fun detect(context: Context): MemoryProfile {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // totalMem is divided with integer division, so 1,258,291,200 bytes becomes exactly
            // 1,200 MiB, which still counts as low.
            return choose(
                lowRamFlag = activityManager.isLowRamDevice,
                memoryClassMb = activityManager.memoryClass,
                totalMb = memoryInfo.totalMem / (1024L * 1024L),
            )
        }
    }
}

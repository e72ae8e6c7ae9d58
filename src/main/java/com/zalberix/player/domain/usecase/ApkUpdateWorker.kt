/*
 * WorkManager worker that checks the app may install packages, downloads the APK to the cache
 * directory with its own OkHttp client and passes the file to ApkInstaller. The Result it returns
 * decides what WorkManager does next: failure for missing input, a refused install or a 4xx reply,
 * retry for other HTTP errors or I/O errors, and success once install returns.
 */
package com.zalberix.player.domain.usecase

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalberix.player.update.ApkInstaller
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads the APK named by input "apk_url" and hands it to the package installer. */
@HiltWorker
class ApkUpdateWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val okHttpClient: OkHttpClient,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing apk_url cannot be fixed by retrying, so the work fails at once.
        val url = inputData.getString("apk_url") ?: return Result.failure()
        val installer = ApkInstaller(applicationContext)
        if (!installer.canInstall()) {
            Log.w(TAG, "Installing apps is not allowed for the player — update skipped")
            return Result.failure()
        }
        // Named from the version input: version 2.3 gives updates/update-2.3.apk under cacheDir.
        // Without that input, the name contains null.
        val apk = File(applicationContext.cacheDir, "updates/update-${inputData.getString("version")}.apk")
        return withContext(Dispatchers.IO) {
            try {
                apk.parentFile?.mkdirs()
                // Without the app's interceptors, which send every request to the saved server: the
                // APK is fetched from the URL it was given.
                val client = okHttpClient.newBuilder().apply { interceptors().clear() }.build()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "HTTP ${response.code} for $url")
                        // For example, 404 fails for good, while 503 or any other code outside
                        // 400..499 is retried.
                        return@withContext if (response.code in 400..499) Result.failure() else Result.retry()
                    }
                    // Overwrites any earlier file of the same name.
                    response.body!!.byteStream().use { input -> apk.outputStream().use { input.copyTo(it) } }
                }
                installer.install(apk)
                Result.success()
            } catch (e: IOException) {
                Log.w(TAG, "Update download/install failed: ${e.message}")
                Result.retry()
            }
        }
    }

    private companion object {
        const val TAG = "ApkUpdateWorker"
    }
}

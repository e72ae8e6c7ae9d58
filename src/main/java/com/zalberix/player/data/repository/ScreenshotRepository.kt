/*
 * Relays screenshot requests by id to whoever collects requests, then uploads the captured JPEG to
 * the server. A caller invokes request, a collector captures the screen and passes the bytes with
 * the same id to upload, which sends them as a multipart body through SignageApiService.
 */
package com.zalberix.player.data.repository

import android.util.Log

import com.zalberix.player.data.remote.SignageApiService

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class ScreenshotRepository @Inject constructor(
    private val api: SignageApiService
) {
    companion object { private const val TAG = "ScreenshotRepository" }

    /**
     * With no replay, ids emitted while nothing collects are lost, and a fifth pending id evicts
     * the oldest.
     */
    private val _requests = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val requests: SharedFlow<String> = _requests.asSharedFlow()

    /**
     * tryEmit never suspends here because overflow drops the oldest id, so this returns at once.
     */
    fun request(requestId: String) { _requests.tryEmit(requestId) }

    suspend fun upload(jpegBytes: ByteArray, requestId: String) {
        try {
            // Integer division, so 1500 bytes logs as 1 KB.
            Log.i(TAG, "Uploading screenshot (${jpegBytes.size / 1024} KB) for request $requestId")
            val imagePart = MultipartBody.Part.createFormData(
                "screenshot",
                "screenshot.jpg",
                jpegBytes.toRequestBody("image/jpeg".toMediaType())
            )
            val requestIdPart = requestId.toRequestBody("text/plain".toMediaType())
            val response = api.uploadScreenshot(imagePart, requestIdPart)
            // A false success flag is only logged and does not throw.
            if (response.success) {
                Log.i(TAG, "Screenshot uploaded successfully for request $requestId")
            } else {
                Log.w(TAG, "Screenshot upload returned success=false for request $requestId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Screenshot upload failed for request $requestId: ${e.message}")
            // Rethrown after logging so the caller still sees network, server and cancellation
            // errors.
            throw e
        }
    }
}

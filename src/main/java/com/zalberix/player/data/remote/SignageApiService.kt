/*
 * Declares the player's HTTP endpoints as suspend functions, each returning its payload inside
 * ApiEnvelope. Pairing starts with an init call that returns a code, and a poll request then uses
 * that code. The other endpoints fetch the content manifest, send heartbeats, load a layout by id
 * and upload a screenshot.
 */
package com.zalberix.player.data.remote

import com.zalberix.player.data.remote.dto.ContentManifestDto
import com.zalberix.player.data.remote.dto.HeartbeatRequest
import com.zalberix.player.data.remote.dto.HeartbeatResponse
import com.zalberix.player.data.remote.dto.InitPairingRequest
import com.zalberix.player.data.remote.dto.InitPairingResponse
import com.zalberix.player.data.remote.dto.LayoutDto
import com.zalberix.player.data.remote.dto.PairingPollResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface SignageApiService {
    @POST("devices/init-pairing")
    suspend fun initPairing(
        @Body body: InitPairingRequest,
    ): ApiEnvelope<InitPairingResponse>

    /**
     * The code path segment is the value from InitPairingResponse.code.
     */
    @GET("devices/pairing-poll/{code}")
    suspend fun pairingPoll(
        @Path("code") code: String,
    ): ApiEnvelope<PairingPollResponse>

    @GET("devices/my-content")
    suspend fun getMyContent(): ApiEnvelope<ContentManifestDto>

    @POST("devices/heartbeat")
    suspend fun heartbeat(
        @Body body: HeartbeatRequest,
    ): ApiEnvelope<HeartbeatResponse>

    @GET("layouts/{id}")
    suspend fun getLayout(
        @Path("id") layoutId: String,
    ): ApiEnvelope<LayoutDto>

    /**
     * Sent as a multipart request, with requestId as a separate text part next to the screenshot
     * part.
     */
    @Multipart
    @POST("devices/screenshot")
    suspend fun uploadScreenshot(
        @Part screenshot: MultipartBody.Part,
        @Part("requestId") requestId: RequestBody,
    ): ApiEnvelope<Unit>
}

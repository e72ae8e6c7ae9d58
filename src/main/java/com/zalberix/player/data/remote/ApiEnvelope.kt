/*
 * Generic response wrapper carrying a nullable payload plus request metadata.
 */
package com.zalberix.player.data.remote

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T?,
    val timestamp: String?,
    val requestId: String?,
)

/*
 * Device content manifest; scheduleResolution may be null, but manifestVersion is required.
 */
package com.zalberix.player.data.remote.dto

data class ContentManifestDto(
    val scheduleResolution: ScheduleResolutionDto?,
    val manifestVersion: String,
)

/*
 * Links a schedule to a layout with an integer priority value.
 */
package com.zalberix.player.data.remote.dto

data class ScheduleResolutionDto(
    val scheduleId: String,
    val layoutId: String,
    val priority: Int
)

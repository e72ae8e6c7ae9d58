/*
 * Builds the configuration for a given time from the plan stored in base. It finds the segment
 * that covers nowMs and takes that segment's playlist items. Those items go into the top-level
 * items and into every main zone of both the landscape and portrait layouts, and the copy also
 * takes the segment's playlist, version and campaign. It returns null when base has no plan or no
 * segment covers nowMs.
 */
package com.zalberix.player.plan

import com.zalberix.player.data.PlayerConfig

/**
 * Resolves the planned content for a given wall-clock time into a player configuration.
 */
object OfflinePlanner {
    fun configAt(base: PlayerConfig, nowMs: Long): PlayerConfig? {
        val schedule = base.plan ?: return null
        val segment = schedule.segmentAt(nowMs) ?: return null
        val planned = schedule.itemsOf(segment.playlistId)
        val zones = base.zones.map { zone -> if (zone.main) zone.copy(items = planned) else zone }
        val portraitZones = base.portraitZones.map { zone ->
            if (zone.main) zone.copy(items = planned) else zone
        }
        return base.copy(
            playlistId = segment.playlistId,
            configVersion = segment.configVersion,
            items = planned,
            zones = zones,
            portraitZones = portraitZones,
            campaignId = segment.campaignId,
            campaignName = segment.campaignName,
        )
    }
}

package com.zalberix.player.proof

/**
 * Identity of the current play: device, playlist and campaign.
 */
data class PlayContext(
    val deviceId: Long,
    val playlistId: Long?,
    val campaignId: Long?,
    val campaignName: String?,
) {
    companion object {
        /**
         * Device 0 with no playlist, campaign or campaign name.
         */
        val NONE = PlayContext(0, null, null, null)
    }
}

/*
 * Three player screen states: loading, nothing to show, or ready with a layout.
 */
package com.zalberix.player.ui.player

import com.zalberix.player.data.remote.dto.LayoutDto

sealed class LayoutState {
    object Loading : LayoutState()
    object NoContent : LayoutState()
    data class Ready(val layout: LayoutDto) : LayoutState()
}

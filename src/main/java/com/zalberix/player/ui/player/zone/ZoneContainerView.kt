/*
 * Shows each zone of a layout as a child view sized from the zone's percent geometry. render
 * clears the old children, falls back to black when the colour string fails to parse, and adds one
 * view per zone in ascending zIndex with the ZoneDto in its tag. onMeasure and onLayout both
 * derive the edges from that tag through eachZone, so measure and layout agree.
 */
package com.zalberix.player.ui.player.zone

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.zalberix.player.data.remote.dto.LayoutDto
import com.zalberix.player.data.remote.dto.ZoneDto
import com.zalberix.player.data.repository.MediaCacheRepository
import kotlin.math.roundToInt

/**
 * Shows a layout: one child per zone, placed by the zone's percent geometry and stacked by
 * zIndex, over the layout's background colour.
 */
class ZoneContainerView(context: Context) : FrameLayout(context) {

    /** Replaces what is shown with the zones of [layout]. */
    fun render(layout: LayoutDto, mediaCacheRepo: MediaCacheRepository) {
        removeAllViews()
        setBackgroundColor(runCatching { Color.parseColor(layout.backgroundColor) }.getOrDefault(Color.BLACK))
        // sortedBy is stable, so zones with equal zIndex keep their list order, and later children
        // draw over earlier ones.
        for (zone in layout.zones.sortedBy { it.zIndex }) {
            val view = zoneView(zone, mediaCacheRepo) ?: continue
            // eachZone casts this tag back.
            view.tag = zone
            addView(view)
        }
    }

    /**
     * The first match wins: playlist, then media asset, then weather widget, then web zone. Any
     * other zone gets no child.
     */
    private fun zoneView(zone: ZoneDto, cacheRepo: MediaCacheRepository): View? = when {
        zone.playlist != null -> PlaylistZoneView(context, zone.playlist.items.sortedBy { it.sortOrder }, cacheRepo)
        zone.mediaAssetId != null -> MediaZoneView(
            context, cacheRepo.observeLocalPath(zone.mediaAssetId), zone.mediaAsset?.mediaType, zone.mediaAsset?.mimeType,
        )
        zone.widget?.widgetType == "weather" -> WeatherWidgetView(context, zone.widget)
        zone.zoneType == "web" -> WebZoneView(context, zone.configJson.orEmpty().filterValues { it != null })
        else -> null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is set first because eachZone reads measuredWidth and measuredHeight.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        eachZone { child, left, top, right, bottom ->
            child.measure(
                MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        eachZone { child, left, top, right, bottom -> child.layout(left, top, right, bottom) }
    }

    /** Each child with its zone's pixel edges inside this view. */
    private inline fun eachZone(action: (View, Int, Int, Int, Int) -> Unit) {
        val w = measuredWidth
        val h = measuredHeight
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val zone = child.tag as ZoneDto
            // Right edges come from x plus width, not from left plus width, so neighbours share a
            // pixel. At w = 1920, a zone ending at 33 and one starting at 33 both give 633.6,
            // rounded to 634.
            val left = (zone.xPercent * w / 100).roundToInt()
            val top = (zone.yPercent * h / 100).roundToInt()
            action(child, left, top, ((zone.xPercent + zone.widthPercent) * w / 100).roundToInt(),
                ((zone.yPercent + zone.heightPercent) * h / 100).roundToInt())
        }
    }
}

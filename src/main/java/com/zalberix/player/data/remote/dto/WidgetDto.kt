/*
 * Holds one widget's id, name, type string and a free-form config map.
 */
package com.zalberix.player.data.remote.dto

data class WidgetDto(
    val id: String,
    val name: String,
    val widgetType: String,
    val configJson: Map<String, Any?>
)

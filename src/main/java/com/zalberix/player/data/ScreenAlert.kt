/*
 * Plain value holder for an alert; only its title may be null.
 */
package com.zalberix.player.data

data class ScreenAlert(val id: Long, val title: String?, val message: String, val tone: String)

/*
 * Groups a device's model, Android version and RAM figure; equality compares all three.
 */
package com.zalberix.player.data

data class Hardware(val model: String, val androidVersion: String, val ramMb: Long)

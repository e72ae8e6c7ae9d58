package com.zalberix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Brings the player back on screen once the TV has booted. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) LaunchHelper.launchPlayer(context)
    }
}

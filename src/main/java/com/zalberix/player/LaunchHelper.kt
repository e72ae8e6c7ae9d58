package com.zalberix.player

import android.content.Context
import android.content.Intent

object LaunchHelper {
    /** Opens the kiosk player (MainActivity) as a new task, then calls [onDone] (also on failure). */
    fun launchPlayer(context: Context, onDone: () -> Unit = {}) {
        try {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } finally {
            onDone()
        }
    }
}

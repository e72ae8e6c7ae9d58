package com.zalberix.player.widget

import org.json.JSONObject

/** A widget's latest data, as last stored from the server. */
class StoredWidget(val data: JSONObject, val receivedAtMs: Long)

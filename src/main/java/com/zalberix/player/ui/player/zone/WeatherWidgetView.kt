/*
 * Shows the current weather for a configured city as a stack of centered white labels on a dark
 * full-size panel. While the view is attached, a main-thread coroutine loop geocodes the city,
 * queries the forecast for that point, fills the labels, then waits the refresh interval and
 * repeats. Detaching cancels the scope and stops the loop. Network reads and JSON parsing run on
 * the IO dispatcher, and labels change only back on the main thread. A failure shows a message
 * only when no reading is on screen yet, so a failed refresh keeps the last good values.
 */
package com.zalberix.player.ui.player.zone

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalberix.player.data.remote.dto.WidgetDto
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext

/**
 * Live weather widget — fetches from Open-Meteo.
 *
 * Uses the geocoding API to resolve the city name to lat/lon, then polls the
 * forecast endpoint at the configured refresh interval.
 *
 * widget.configJson keys:
 *   city        (String)
 *   units       ("imperial" for °F and mph, anything else is metric)
 *   refreshIntervalSec (Number, default 600, min 60)
 *   geocodingUrl, forecastUrl (String, the services' base URLs; Open-Meteo by default)
 */
class WeatherWidgetView(
    context: Context,
    private val widget: WidgetDto,
) : FrameLayout(context) {

    private val cityLabel    = label(18f)
    private val condLabel    = label(28f)
    private val tempLabel    = label(80f)
    private val detailLabel  = label(15f)
    private val errorLabel   = label(16f)

    /**
     * Created on each attach and set to null on detach, so polling runs only while the view is in
     * a window.
     */
    private var scope: CoroutineScope? = null

    init {
        setBackgroundColor(Color.parseColor("#0d1b2a"))
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        listOf(cityLabel, condLabel, tempLabel, detailLabel, errorLabel).forEach { col.addView(it) }
        addView(col)

        // Show configured city immediately
        cityLabel.text = widget.configJson["city"] as? String ?: ""
        // Until the first successful fetch, only the city label is visible.
        condLabel.visibility = GONE
        tempLabel.visibility = GONE
        detailLabel.visibility = GONE
        errorLabel.visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Main.immediate lets fetch touch the labels directly after each IO call returns. A fresh
        // scope per attach means re-attaching restarts with an immediate fetch.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { s ->
            s.launch { pollLoop() }
        }
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    private suspend fun pollLoop() {
        val city = widget.configJson["city"] as? String ?: ""
        val units = widget.configJson["units"] as? String ?: "metric"
        // Seconds are floored at 60 and then turned into milliseconds: 30 becomes 60000 ms, and a
        // missing value gives 600000 ms.
        val refreshMs = ((widget.configJson["refreshIntervalSec"] as? Number)?.toLong() ?: 600L)
            .coerceAtLeast(60L) * 1000L

        // A blank city leaves the message on screen and ends the loop without any network call.
        if (city.isBlank()) {
            showError("No city configured")
            return
        }

        // Fetch failures are handled inside fetch, so the loop keeps going. It ends only when the
        // scope is cancelled on detach.
        while (coroutineContext.isActive) {
            fetch(city, units == "imperial")
            delay(refreshMs)
        }
    }

    private suspend fun fetch(city: String, imperial: Boolean) {
        try {
            // Step 1: geocode city -> lat/lon
            val geo = get("${setting("geocodingUrl", "https://geocoding-api.open-meteo.com")}/v1/search?name=${enc(city)}&count=1&language=en&format=json")
            val results = geo.getAsJsonArray("results")
            // Covers both a missing "results" array and an empty one. Only the first match is
            // used.
            if (results == null || results.size() == 0) {
                showError("City not found")
                return
            }
            val loc = results[0].asJsonObject
            val lat = loc["latitude"].asDouble
            val lon = loc["longitude"].asDouble
            // Falls back to "auto" when the geocoding result carries no timezone.
            val tz  = loc["timezone"]?.asString ?: "auto"

            // Step 2: current weather
            val tUnit = if (imperial) "&temperature_unit=fahrenheit&wind_speed_unit=mph" else ""
            val wx = get("${setting("forecastUrl", "https://api.open-meteo.com")}/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weathercode,windspeed_10m,relativehumidity_2m&timezone=${enc(tz)}$tUnit")
            val cur = wx.getAsJsonObject("current")

            // Math.round rounds half up, so 21.5 shows as 22 and -0.5 shows as 0.
            val temp    = Math.round(cur["temperature_2m"].asDouble)
            val code    = cur["weathercode"].asInt
            val hum     = cur["relativehumidity_2m"].asInt
            val wind    = Math.round(cur["windspeed_10m"].asDouble)
            val (icon, desc) = wmo(code)
            val tUnitSym = if (imperial) "°F" else "°C"
            val wUnitSym = if (imperial) "mph" else "km/h"

            // Update UI
            errorLabel.visibility = GONE
            cityLabel.text      = city
            condLabel.text      = "$icon  $desc"
            tempLabel.text      = "$temp$tUnitSym"
            detailLabel.text    = "Humidity $hum%  ·  Wind $wind $wUnitSym"
            condLabel.visibility   = VISIBLE
            tempLabel.visibility   = VISIBLE
            detailLabel.visibility = VISIBLE

        } catch (e: Exception) {
            // Any network, parse or missing-field error lands here. The message replaces the
            // readings only if none are showing yet.
            if (tempLabel.visibility != VISIBLE) showError("Weather unavailable")
        }
    }

    /**
     * Returns the default when the key is absent or its value is not a String.
     */
    private fun setting(key: String, default: String) = widget.configJson[key] as? String ?: default

    private fun showError(msg: String) {
        condLabel.visibility   = GONE
        tempLabel.visibility   = GONE
        detailLabel.visibility = GONE
        errorLabel.text = msg
        errorLabel.visibility = VISIBLE
    }

    /**
     * Opens the connection with 8-second connect and read timeouts and reads the whole body as
     * text. It then parses the body as one JSON object, so any I/O or parse error propagates to
     * fetch.
     */
    private suspend fun get(url: String): JsonObject = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection().apply { connectTimeout = 8_000; readTimeout = 8_000 }
        val body = conn.getInputStream().bufferedReader().use { it.readText() }
        GSON.fromJson(body, JsonObject::class.java)
    }

    /**
     * Ranges are tested in order, so each code maps to the first bound it meets. For example, 1 or
     * 2 gives partly cloudy, any code from 4 to 49 gives fog, and anything above 89 gives
     * thunderstorm.
     */
    private fun wmo(code: Int): Pair<String, String> = when {
        code == 0             -> "\u2600\ufe0f" to "Clear sky"
        code <= 2             -> "\u26c5" to "Partly cloudy"
        code == 3             -> "\u2601\ufe0f" to "Overcast"
        code <= 49            -> "\ud83c\udf2b\ufe0f" to "Foggy"
        code <= 59            -> "\ud83c\udf26\ufe0f" to "Drizzle"
        code <= 69            -> "\ud83c\udf27\ufe0f" to "Rain"
        code <= 79            -> "\ud83c\udf28\ufe0f" to "Snow"
        code <= 84            -> "\ud83c\udf27\ufe0f" to "Showers"
        code <= 89            -> "\ud83c\udf28\ufe0f" to "Snow showers"
        else                  -> "\u26c8\ufe0f" to "Thunderstorm"
    }

    /**
     * Encodes for query strings, so a timezone such as "Europe/Berlin" is sent as
     * "Europe%2FBerlin".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun label(size: Float) = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = size
        gravity = Gravity.CENTER
    }

    companion object {
        /**
         * One Gson instance is shared by every widget, since parsing keeps no per-call state here.
         */
        private val GSON = Gson()
    }
}

package com.zalberix.player

import android.app.Application
import androidx.work.impl.WorkManagerImpl
import com.zalberix.player.util.SecurePrefs
import com.zalberix.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** A signage device the stub has paired (a pairing code requested over HTTP, then marked paired). */
fun StubServer.pairedDevice(): StubServer.SignageDevice {
    val conn = URL("$baseUrl/api/v1/devices/init-pairing").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    val code = JSONObject(conn.inputStream.reader().readText()).getJSONObject("data").getString("code")
    return markPaired(code)
}

/** Saves [device] as this player's pairing with [stub], as pairing would. */
fun Application.pairWith(stub: StubServer, device: StubServer.SignageDevice) = SecurePrefs(this).apply {
    serverUrl = stub.baseUrl
    bearerToken = device.token
    deviceId = device.id
}

/**
 * WorkManager keeps its instance in static fields, which outlive the test's application in
 * Robolectric's shared sandbox; dropping them lets the next getInstance initialise on demand from
 * this test's SignageApplication.
 */
fun resetWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
    WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
}

/** Publishes [command] until [done] holds (the device may not have subscribed yet). */
fun StubServer.publishUntil(deviceId: String, command: JSONObject, done: () -> Boolean) {
    var next = 0L
    idleUntil(30_000) {
        if (System.currentTimeMillis() >= next) { publishCommand(deviceId, command); next = System.currentTimeMillis() + 1_000 }
        done()
    }
}

/** Runs the main looper [ms] of simulated time while I/O threads progress. */
fun idleFor(ms: Long) {
    val end = android.os.SystemClock.uptimeMillis() + ms
    idleUntil(60_000, stepMs = 200) { android.os.SystemClock.uptimeMillis() >= end }
}

/** A content folder for the stub with [json] as its content.json and the sample's images. */
fun contentDir(json: String): java.io.File = kotlin.io.path.createTempDirectory("content").toFile().also { dir ->
    java.io.File("stubs/sample").listFiles { f -> f.extension == "png" }!!.forEach { it.copyTo(java.io.File(dir, it.name)) }
    java.io.File(dir, "content.json").writeText(json)
}

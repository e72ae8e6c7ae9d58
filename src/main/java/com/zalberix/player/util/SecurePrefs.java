package com.zalberix.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * The signage player's pairing, kept in the app's private preferences: server URL, bearer token,
 * device id and the MQTT broker credentials. Getters and setters serve both Kotlin's property
 * syntax and the get/set calls.
 */
public class SecurePrefs {
  private static final String KEY_SERVER_URL = "server_url";
  private static final String KEY_BEARER_TOKEN = "bearer_token";
  private static final String KEY_DEVICE_ID = "device_id";
  private static final String KEY_MQTT_BROKER_URL = "mqtt_broker_url";
  private static final String KEY_MQTT_USERNAME = "mqtt_username";
  private static final String KEY_MQTT_PASSWORD = "mqtt_password";

  private final SharedPreferences prefs;

  public SecurePrefs(Context context) {
    prefs = context.getSharedPreferences("signage_secure", Context.MODE_PRIVATE);
  }

  @Nullable public String getServerUrl() { return prefs.getString(KEY_SERVER_URL, null); }

  public void setServerUrl(@Nullable String value) { put(KEY_SERVER_URL, value); }

  @Nullable public String getBearerToken() { return prefs.getString(KEY_BEARER_TOKEN, null); }

  public void setBearerToken(@Nullable String value) { put(KEY_BEARER_TOKEN, value); }

  @Nullable public String getDeviceId() { return prefs.getString(KEY_DEVICE_ID, null); }

  public void setDeviceId(@Nullable String value) { put(KEY_DEVICE_ID, value); }

  @Nullable public String getMqttBrokerUrl() { return prefs.getString(KEY_MQTT_BROKER_URL, null); }

  public void setMqttBrokerUrl(@Nullable String value) { put(KEY_MQTT_BROKER_URL, value); }

  @Nullable public String getMqttUsername() { return prefs.getString(KEY_MQTT_USERNAME, null); }

  public void setMqttUsername(@Nullable String value) { put(KEY_MQTT_USERNAME, value); }

  @Nullable public String getMqttPassword() { return prefs.getString(KEY_MQTT_PASSWORD, null); }

  public void setMqttPassword(@Nullable String value) { put(KEY_MQTT_PASSWORD, value); }

  /** Paired: a server URL and a bearer token are saved. */
  public boolean isConfigured() {
    return getServerUrl() != null && getBearerToken() != null;
  }

  private void put(String key, @Nullable String value) {
    prefs.edit().putString(key, value).commit();
  }
}

/*
 * Builds HeartbeatManager objects for Dagger. The factory holds one Provider for each constructor
 * argument. get() asks every provider for a value and passes the six results to newInstance, which
 * calls the HeartbeatManager constructor. create is a static shorthand for the constructor. Code
 * that already holds the dependencies can call newInstance directly.
 */
package com.zalberix.player.service;

import com.zalberix.player.data.remote.SignageApiService;
import com.zalberix.player.util.ClockSync;
import com.zalberix.player.util.NetworkUtils;
import com.zalberix.player.util.SecurePrefs;
import com.zalberix.player.util.StorageMetrics;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The six providers are the only state, so one factory can serve any number of get() calls.
 */
public final class HeartbeatManager_Factory implements Factory<HeartbeatManager> {
  private final Provider<SignageApiService> apiProvider;

  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<StorageMetrics> storageMetricsProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<MqttManager> mqttManagerProvider;

  private final Provider<ClockSync> clockSyncProvider;

  public HeartbeatManager_Factory(Provider<SignageApiService> apiProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<StorageMetrics> storageMetricsProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<MqttManager> mqttManagerProvider,
      Provider<ClockSync> clockSyncProvider) {
    this.apiProvider = apiProvider;
    this.networkUtilsProvider = networkUtilsProvider;
    this.storageMetricsProvider = storageMetricsProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.mqttManagerProvider = mqttManagerProvider;
    this.clockSyncProvider = clockSyncProvider;
  }

  @Override
  public HeartbeatManager get() {
    // Java evaluates arguments left to right, so the providers are asked in this order: api,
    // network, storage, prefs, MQTT, clock. If one of them throws, no HeartbeatManager is built
    // and the later providers are not asked. Each call asks every provider again, so whether
    // managers share instances depends on each provider's own scoping.
    return newInstance(apiProvider.get(), networkUtilsProvider.get(), storageMetricsProvider.get(), securePrefsProvider.get(), mqttManagerProvider.get(), clockSyncProvider.get());
  }

  public static HeartbeatManager_Factory create(Provider<SignageApiService> apiProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<StorageMetrics> storageMetricsProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<MqttManager> mqttManagerProvider,
      Provider<ClockSync> clockSyncProvider) {
    return new HeartbeatManager_Factory(apiProvider, networkUtilsProvider, storageMetricsProvider, securePrefsProvider, mqttManagerProvider, clockSyncProvider);
  }

  public static HeartbeatManager newInstance(SignageApiService api, NetworkUtils networkUtils,
      StorageMetrics storageMetrics, SecurePrefs securePrefs, MqttManager mqttManager,
      ClockSync clockSync) {
    return new HeartbeatManager(api, networkUtils, storageMetrics, securePrefs, mqttManager, clockSync);
  }
}

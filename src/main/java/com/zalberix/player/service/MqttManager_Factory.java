/*
 * Builds MqttManager objects, whose only dependency is SecurePrefs. On every call, get() takes a
 * SecurePrefs from the stored provider and hands it to newInstance, which runs the MqttManager
 * constructor. create is a static shorthand for the constructor.
 */
package com.zalberix.player.service;

import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MqttManager_Factory implements Factory<MqttManager> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public MqttManager_Factory(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public MqttManager get() {
    return newInstance(securePrefsProvider.get());
  }

  public static MqttManager_Factory create(Provider<SecurePrefs> securePrefsProvider) {
    return new MqttManager_Factory(securePrefsProvider);
  }

  public static MqttManager newInstance(SecurePrefs securePrefs) {
    return new MqttManager(securePrefs);
  }
}

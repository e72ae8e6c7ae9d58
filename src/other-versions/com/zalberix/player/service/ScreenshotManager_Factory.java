/*
 * Builds ScreenshotManager objects from an OkHttp client and SecurePrefs. On every call, get()
 * takes the client first and the prefs second from their providers, then newInstance runs the
 * ScreenshotManager constructor with them. Whether managers share one client depends on how its
 * provider is scoped. create is a static shorthand for the constructor.
 */
package com.zalberix.player.service;

import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ScreenshotManager_Factory implements Factory<ScreenshotManager> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public ScreenshotManager_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public ScreenshotManager get() {
    return newInstance(okHttpClientProvider.get(), securePrefsProvider.get());
  }

  public static ScreenshotManager_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    return new ScreenshotManager_Factory(okHttpClientProvider, securePrefsProvider);
  }

  public static ScreenshotManager newInstance(OkHttpClient okHttpClient, SecurePrefs securePrefs) {
    return new ScreenshotManager(okHttpClient, securePrefs);
  }
}

/*
 * Builds PairingViewModel objects from an API service and SecurePrefs. On every call, get() asks
 * the API provider first and the prefs provider second, then passes both to newInstance, which
 * runs the constructor. If the first provider throws, the second is not asked. create wraps the
 * two providers the same way the constructor does.
 */
package com.zalberix.player.ui.pairing;

import com.zalberix.player.data.remote.SignageApiService;
import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<SignageApiService> apiProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public PairingViewModel_Factory(Provider<SignageApiService> apiProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    this.apiProvider = apiProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public PairingViewModel get() {
    return newInstance(apiProvider.get(), securePrefsProvider.get());
  }

  public static PairingViewModel_Factory create(Provider<SignageApiService> apiProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    return new PairingViewModel_Factory(apiProvider, securePrefsProvider);
  }

  public static PairingViewModel newInstance(SignageApiService api, SecurePrefs securePrefs) {
    return new PairingViewModel(api, securePrefs);
  }
}

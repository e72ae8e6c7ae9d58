/*
 * Supplies the OkHttp Interceptor built by NetworkModule's provideAuthInterceptor: get() pulls a
 * SecurePrefs from its provider and hands it to the module. The static method does the same for a
 * caller that already holds a SecurePrefs.
 */
package com.zalberix.player.di;

import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;

public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<Interceptor> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public Interceptor get() {
    // SecurePrefs is requested again on every get(); whether each call sees the same instance
    // depends on how SecurePrefs is bound.
    return provideAuthInterceptor(securePrefsProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      Provider<SecurePrefs> securePrefsProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(securePrefsProvider);
  }

  public static Interceptor provideAuthInterceptor(SecurePrefs securePrefs) {
    // A null interceptor from the module makes checkNotNullFromProvides throw here, before it can
    // reach the client builder.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(securePrefs));
  }
}

/*
 * Supplies the OkHttp Interceptor built by NetworkModule's provideDynamicBaseUrlInterceptor: get()
 * pulls a SecurePrefs from its provider and hands it to the module. It has the same shape as the
 * auth interceptor factory, and only the module method called tells the two apart.
 */
package com.zalberix.player.di;

import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;

public final class NetworkModule_ProvideDynamicBaseUrlInterceptorFactory implements Factory<Interceptor> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public NetworkModule_ProvideDynamicBaseUrlInterceptorFactory(
      Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public Interceptor get() {
    // SecurePrefs is requested again on every get(); whether each call sees the same instance
    // depends on how SecurePrefs is bound.
    return provideDynamicBaseUrlInterceptor(securePrefsProvider.get());
  }

  public static NetworkModule_ProvideDynamicBaseUrlInterceptorFactory create(
      Provider<SecurePrefs> securePrefsProvider) {
    return new NetworkModule_ProvideDynamicBaseUrlInterceptorFactory(securePrefsProvider);
  }

  public static Interceptor provideDynamicBaseUrlInterceptor(SecurePrefs securePrefs) {
    // A null interceptor from the module makes checkNotNullFromProvides throw here instead of
    // inside OkHttp.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDynamicBaseUrlInterceptor(securePrefs));
  }
}

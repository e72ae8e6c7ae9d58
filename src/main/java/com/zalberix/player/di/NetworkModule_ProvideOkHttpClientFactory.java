/*
 * Builds the OkHttpClient from two Interceptor providers: get() resolves the dynamic-base-URL
 * interceptor and then the auth interceptor, and passes both to NetworkModule's
 * provideOkHttpClient. Both providers have the same type, so only their position tells them apart.
 */
package com.zalberix.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Interceptor> dynamicBaseUrlInterceptorProvider;

  private final Provider<Interceptor> authInterceptorProvider;

  /**
   * The two parameters are both Provider<Interceptor>, so if the arguments were swapped the code
   * would still compile and each interceptor would reach the other's slot in the module.
   */
  public NetworkModule_ProvideOkHttpClientFactory(
      Provider<Interceptor> dynamicBaseUrlInterceptorProvider,
      Provider<Interceptor> authInterceptorProvider) {
    this.dynamicBaseUrlInterceptorProvider = dynamicBaseUrlInterceptorProvider;
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Argument order matches provideOkHttpClient's parameters: the dynamic-base-URL interceptor
    // goes first and the auth interceptor second.
    return provideOkHttpClient(dynamicBaseUrlInterceptorProvider.get(), authInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<Interceptor> dynamicBaseUrlInterceptorProvider,
      Provider<Interceptor> authInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(dynamicBaseUrlInterceptorProvider, authInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(Interceptor dynamicBaseUrlInterceptor,
      Interceptor authInterceptor) {
    // checkNotNullFromProvides throws if the module returns a null client, so code that uses the
    // client never gets null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(dynamicBaseUrlInterceptor, authInterceptor));
  }
}

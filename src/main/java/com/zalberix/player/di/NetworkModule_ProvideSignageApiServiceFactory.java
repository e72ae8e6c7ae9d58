/*
 * Turns a Retrofit instance into the SignageApiService interface: get() pulls Retrofit from its
 * provider and passes it to NetworkModule's provideSignageApiService. The static method serves a
 * caller that already holds a Retrofit.
 */
package com.zalberix.player.di;

import com.zalberix.player.data.remote.SignageApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideSignageApiServiceFactory implements Factory<SignageApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideSignageApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SignageApiService get() {
    return provideSignageApiService(retrofitProvider.get());
  }

  public static NetworkModule_ProvideSignageApiServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideSignageApiServiceFactory(retrofitProvider);
  }

  public static SignageApiService provideSignageApiService(Retrofit retrofit) {
    // A null service from the module makes checkNotNullFromProvides throw here, so every API call
    // site can assume a non-null service.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideSignageApiService(retrofit));
  }
}

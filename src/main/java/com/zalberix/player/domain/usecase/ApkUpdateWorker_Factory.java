/*
 * Builds ApkUpdateWorker objects from runtime arguments plus an injected OkHttpClient. Context and
 * WorkerParameters are only known per run, so this class has no no-argument get().
 */
package com.zalberix.player.domain.usecase;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApkUpdateWorker_Factory {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public ApkUpdateWorker_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public ApkUpdateWorker get(Context context, WorkerParameters params) {
    // Each call asks the provider for an OkHttpClient and then constructs one new worker.
    return newInstance(context, params, okHttpClientProvider.get());
  }

  public static ApkUpdateWorker_Factory create(Provider<OkHttpClient> okHttpClientProvider) {
    return new ApkUpdateWorker_Factory(okHttpClientProvider);
  }

  public static ApkUpdateWorker newInstance(Context context, WorkerParameters params,
      OkHttpClient okHttpClient) {
    // The constructor is called directly, so no provider lookup happens on this path.
    return new ApkUpdateWorker(context, params, okHttpClient);
  }
}

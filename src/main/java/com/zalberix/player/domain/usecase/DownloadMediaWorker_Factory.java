/*
 * Builds DownloadMediaWorker objects by combining per-run Context and WorkerParameters with four
 * injected dependencies: the HTTP client, the media DAO, SecurePrefs and StorageMetrics. get()
 * resolves each provider and then calls newInstance, which calls the constructor directly. Because
 * the worker needs runtime arguments, this class has no no-argument get().
 */
package com.zalberix.player.domain.usecase;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.zalberix.player.data.local.dao.CachedMediaDao;
import com.zalberix.player.util.SecurePrefs;
import com.zalberix.player.util.StorageMetrics;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DownloadMediaWorker_Factory {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<CachedMediaDao> cachedMediaDaoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<StorageMetrics> storageMetricsProvider;

  /**
   * All four providers are stored and only resolved in get(), so building this factory does not
   * create any of the dependencies yet.
   */
  public DownloadMediaWorker_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CachedMediaDao> cachedMediaDaoProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<StorageMetrics> storageMetricsProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.cachedMediaDaoProvider = cachedMediaDaoProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.storageMetricsProvider = storageMetricsProvider;
  }

  public DownloadMediaWorker get(Context context, WorkerParameters params) {
    // One call resolves the providers in the order client, DAO, prefs and metrics, then builds one
    // worker, so a worker never shares a half-built set of dependencies with another call. Whether
    // two workers get the same DAO or client depends on how those types are bound.
    return newInstance(context, params, okHttpClientProvider.get(), cachedMediaDaoProvider.get(), securePrefsProvider.get(), storageMetricsProvider.get());
  }

  public static DownloadMediaWorker_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CachedMediaDao> cachedMediaDaoProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<StorageMetrics> storageMetricsProvider) {
    return new DownloadMediaWorker_Factory(okHttpClientProvider, cachedMediaDaoProvider, securePrefsProvider, storageMetricsProvider);
  }

  public static DownloadMediaWorker newInstance(Context context, WorkerParameters params,
      OkHttpClient okHttpClient, CachedMediaDao cachedMediaDao, SecurePrefs securePrefs,
      StorageMetrics storageMetrics) {
    // Arguments are positional, but all four injected types differ, so the compiler rejects any
    // mismatch in their order.
    return new DownloadMediaWorker(context, params, okHttpClient, cachedMediaDao, securePrefs, storageMetrics);
  }
}

/*
 * Implements the DownloadMediaWorker assisted factory by forwarding each create call to
 * DownloadMediaWorker_Factory, which adds the four injected dependencies. The static helpers wrap
 * one instance of this class in a provider for the dependency graph.
 */
package com.zalberix.player.domain.usecase;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class DownloadMediaWorker_AssistedFactory_Impl implements DownloadMediaWorker_AssistedFactory {
  private final DownloadMediaWorker_Factory delegateFactory;

  DownloadMediaWorker_AssistedFactory_Impl(DownloadMediaWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DownloadMediaWorker create(Context context, WorkerParameters params) {
    // Context and params come from the caller for each run, and the delegate resolves the injected
    // parts.
    return delegateFactory.get(context, params);
  }

  /**
   * InstanceFactory wraps a single impl object, so repeated get() calls return that same object.
   * This method and createFactoryProvider differ only in the declared Provider type.
   */
  public static Provider<DownloadMediaWorker_AssistedFactory> create(
      DownloadMediaWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DownloadMediaWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<DownloadMediaWorker_AssistedFactory> createFactoryProvider(
      DownloadMediaWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DownloadMediaWorker_AssistedFactory_Impl(delegateFactory));
  }
}

/*
 * Implements the ApkUpdateWorker assisted factory by forwarding each create call to
 * ApkUpdateWorker_Factory, which adds the injected OkHttpClient. The static helpers wrap one
 * instance of this class in a provider for the dependency graph.
 */
package com.zalberix.player.domain.usecase;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ApkUpdateWorker_AssistedFactory_Impl implements ApkUpdateWorker_AssistedFactory {
  private final ApkUpdateWorker_Factory delegateFactory;

  ApkUpdateWorker_AssistedFactory_Impl(ApkUpdateWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ApkUpdateWorker create(Context context, WorkerParameters params) {
    // Context and params change for each worker run, so they come from the caller, while the
    // delegate supplies the injected dependency.
    return delegateFactory.get(context, params);
  }

  /**
   * InstanceFactory wraps one impl object, so every get() on the returned provider returns that
   * same object. This method and createFactoryProvider differ only in the Provider type they
   * declare.
   */
  public static Provider<ApkUpdateWorker_AssistedFactory> create(
      ApkUpdateWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ApkUpdateWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ApkUpdateWorker_AssistedFactory> createFactoryProvider(
      ApkUpdateWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ApkUpdateWorker_AssistedFactory_Impl(delegateFactory));
  }
}

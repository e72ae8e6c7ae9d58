/*
 * Builds StorageMetrics for Dagger by taking an Android Context from the provider on each get call
 * and handing it to the constructor; which Context arrives is decided by the provider's binding.
 */
package com.zalberix.player.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class StorageMetrics_Factory implements Factory<StorageMetrics> {
  private final Provider<Context> contextProvider;

  public StorageMetrics_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StorageMetrics get() {
    return newInstance(contextProvider.get());
  }

  public static StorageMetrics_Factory create(Provider<Context> contextProvider) {
    return new StorageMetrics_Factory(contextProvider);
  }

  // Static so a caller with a Context can build StorageMetrics directly.
  public static StorageMetrics newInstance(Context context) {
    return new StorageMetrics(context);
  }
}

/*
 * Fills the application's workerFactory field from a provider. injectMembers fetches a
 * HiltWorkerFactory and hands it to the static injectWorkerFactory, which assigns the field
 * directly.
 */
package com.zalberix.player;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SignageApplication_MembersInjector implements MembersInjector<SignageApplication> {
  // The provider is read on each injectMembers call, not when the injector is constructed.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public SignageApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<SignageApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new SignageApplication_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(SignageApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  // Writes the field directly, so the field must be visible from this package.
  public static void injectWorkerFactory(SignageApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}

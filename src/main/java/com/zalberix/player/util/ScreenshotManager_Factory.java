/*
 * Builds ScreenshotManager for Dagger: get takes one ScreenshotRepository from the provider per
 * call and passes it to the constructor through newInstance, so each call yields a new manager;
 * create only wraps the provider.
 */
package com.zalberix.player.util;

import com.zalberix.player.data.repository.ScreenshotRepository;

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
public final class ScreenshotManager_Factory implements Factory<ScreenshotManager> {
  private final Provider<ScreenshotRepository> screenshotRepositoryProvider;

  public ScreenshotManager_Factory(Provider<ScreenshotRepository> screenshotRepositoryProvider) {
    this.screenshotRepositoryProvider = screenshotRepositoryProvider;
  }

  @Override
  public ScreenshotManager get() {
    return newInstance(screenshotRepositoryProvider.get());
  }

  public static ScreenshotManager_Factory create(
      Provider<ScreenshotRepository> screenshotRepositoryProvider) {
    return new ScreenshotManager_Factory(screenshotRepositoryProvider);
  }

  // Static so a caller already holding a repository can build the manager without a provider.
  public static ScreenshotManager newInstance(ScreenshotRepository screenshotRepository) {
    return new ScreenshotManager(screenshotRepository);
  }
}

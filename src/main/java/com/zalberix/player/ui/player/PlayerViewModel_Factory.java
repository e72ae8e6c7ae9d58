/*
 * Builds PlayerViewModel instances for Dagger. get pulls one value from each of the three
 * repository providers, in constructor order, and passes them to newInstance, which calls the
 * constructor; create only wraps the providers. Because get builds a new view model on every call,
 * any sharing of a view model is up to whoever calls get, not this factory.
 */
package com.zalberix.player.ui.player;

import com.zalberix.player.data.repository.ContentRepository;
import com.zalberix.player.data.repository.EmergencyRepository;
import com.zalberix.player.data.repository.ScreenshotRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<EmergencyRepository> emergencyRepositoryProvider;

  private final Provider<ScreenshotRepository> screenshotRepositoryProvider;

  public PlayerViewModel_Factory(Provider<ContentRepository> contentRepositoryProvider,
      Provider<EmergencyRepository> emergencyRepositoryProvider,
      Provider<ScreenshotRepository> screenshotRepositoryProvider) {
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.emergencyRepositoryProvider = emergencyRepositoryProvider;
    this.screenshotRepositoryProvider = screenshotRepositoryProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Providers are queried on every call rather than once at construction, so each view model
    // receives whatever each provider returns at that moment.
    return newInstance(contentRepositoryProvider.get(), emergencyRepositoryProvider.get(), screenshotRepositoryProvider.get());
  }

  public static PlayerViewModel_Factory create(
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<EmergencyRepository> emergencyRepositoryProvider,
      Provider<ScreenshotRepository> screenshotRepositoryProvider) {
    return new PlayerViewModel_Factory(contentRepositoryProvider, emergencyRepositoryProvider, screenshotRepositoryProvider);
  }

  // Static so a caller that already holds the three repositories can build the view model without
  // any providers.
  public static PlayerViewModel newInstance(ContentRepository contentRepository,
      EmergencyRepository emergencyRepository, ScreenshotRepository screenshotRepository) {
    return new PlayerViewModel(contentRepository, emergencyRepository, screenshotRepository);
  }
}

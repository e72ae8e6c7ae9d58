/*
 * Fills PlayerActivity's two injectable fields from Dagger providers. The injector holds one
 * provider per dependency. injectMembers asks each provider for a value and hands it to a static
 * setter, which assigns the field directly, so those fields must not be private. The static
 * setters also let a caller set a single field without building an injector.
 */
package com.zalberix.player.ui.player;

import com.zalberix.player.data.repository.MediaCacheRepository;
import com.zalberix.player.util.ScreenshotManager;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class PlayerActivity_MembersInjector implements MembersInjector<PlayerActivity> {
  private final Provider<MediaCacheRepository> mediaCacheRepoProvider;

  private final Provider<ScreenshotManager> screenshotManagerProvider;

  public PlayerActivity_MembersInjector(Provider<MediaCacheRepository> mediaCacheRepoProvider,
      Provider<ScreenshotManager> screenshotManagerProvider) {
    this.mediaCacheRepoProvider = mediaCacheRepoProvider;
    this.screenshotManagerProvider = screenshotManagerProvider;
  }

  public static MembersInjector<PlayerActivity> create(
      Provider<MediaCacheRepository> mediaCacheRepoProvider,
      Provider<ScreenshotManager> screenshotManagerProvider) {
    return new PlayerActivity_MembersInjector(mediaCacheRepoProvider, screenshotManagerProvider);
  }

  @Override
  public void injectMembers(PlayerActivity instance) {
    // The repository is set before the screenshot manager, but neither assignment reads the other
    // field, so the order could change without effect.
    injectMediaCacheRepo(instance, mediaCacheRepoProvider.get());
    injectScreenshotManager(instance, screenshotManagerProvider.get());
  }

  public static void injectMediaCacheRepo(PlayerActivity instance,
      MediaCacheRepository mediaCacheRepo) {
    instance.mediaCacheRepo = mediaCacheRepo;
  }

  public static void injectScreenshotManager(PlayerActivity instance,
      ScreenshotManager screenshotManager) {
    instance.screenshotManager = screenshotManager;
  }
}

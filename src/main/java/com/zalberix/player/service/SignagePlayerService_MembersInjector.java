/*
 * Fills the dependency fields of a SignagePlayerService that already exists. The injector keeps
 * one Provider for each field. injectMembers asks each provider for a value and stores it through
 * a static setter that writes the field directly. The service is created first and filled
 * afterwards, so this class sets none of these fields before injectMembers runs, and the service
 * must not rely on them earlier. The setters are public and static, so a caller can set a single
 * field on its own.
 */
package com.zalberix.player.service;

import com.zalberix.player.data.repository.ContentRepository;
import com.zalberix.player.data.repository.EmergencyRepository;
import com.zalberix.player.data.repository.MediaCacheRepository;
import com.zalberix.player.data.repository.ScreenshotRepository;
import com.zalberix.player.domain.usecase.FetchContentUseCase;
import com.zalberix.player.util.ClockSync;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignagePlayerService_MembersInjector implements MembersInjector<SignagePlayerService> {
  private final Provider<HeartbeatManager> heartbeatManagerProvider;

  private final Provider<MqttManager> mqttManagerProvider;

  private final Provider<FetchContentUseCase> fetchContentUseCaseProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<MediaCacheRepository> mediaCacheRepoProvider;

  private final Provider<EmergencyRepository> emergencyRepositoryProvider;

  private final Provider<ScreenshotRepository> screenshotRepositoryProvider;

  private final Provider<ClockSync> clockSyncProvider;

  /**
   * The providers are stored as given, with no null check. A null provider fails only later, when
   * injectMembers calls get() on it.
   */
  public SignagePlayerService_MembersInjector(Provider<HeartbeatManager> heartbeatManagerProvider,
      Provider<MqttManager> mqttManagerProvider,
      Provider<FetchContentUseCase> fetchContentUseCaseProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<MediaCacheRepository> mediaCacheRepoProvider,
      Provider<EmergencyRepository> emergencyRepositoryProvider,
      Provider<ScreenshotRepository> screenshotRepositoryProvider,
      Provider<ClockSync> clockSyncProvider) {
    this.heartbeatManagerProvider = heartbeatManagerProvider;
    this.mqttManagerProvider = mqttManagerProvider;
    this.fetchContentUseCaseProvider = fetchContentUseCaseProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.mediaCacheRepoProvider = mediaCacheRepoProvider;
    this.emergencyRepositoryProvider = emergencyRepositoryProvider;
    this.screenshotRepositoryProvider = screenshotRepositoryProvider;
    this.clockSyncProvider = clockSyncProvider;
  }

  /**
   * Returns the same injector as the constructor, typed as the MembersInjector interface.
   */
  public static MembersInjector<SignagePlayerService> create(
      Provider<HeartbeatManager> heartbeatManagerProvider,
      Provider<MqttManager> mqttManagerProvider,
      Provider<FetchContentUseCase> fetchContentUseCaseProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<MediaCacheRepository> mediaCacheRepoProvider,
      Provider<EmergencyRepository> emergencyRepositoryProvider,
      Provider<ScreenshotRepository> screenshotRepositoryProvider,
      Provider<ClockSync> clockSyncProvider) {
    return new SignagePlayerService_MembersInjector(heartbeatManagerProvider, mqttManagerProvider, fetchContentUseCaseProvider, contentRepositoryProvider, mediaCacheRepoProvider, emergencyRepositoryProvider, screenshotRepositoryProvider, clockSyncProvider);
  }

  @Override
  public void injectMembers(SignagePlayerService instance) {
    // Fields are filled in a fixed order, heartbeat manager first and clock sync last. If a
    // provider throws partway, the fields before it stay set and the fields after it keep whatever
    // they held.
    injectHeartbeatManager(instance, heartbeatManagerProvider.get());
    injectMqttManager(instance, mqttManagerProvider.get());
    injectFetchContentUseCase(instance, fetchContentUseCaseProvider.get());
    injectContentRepository(instance, contentRepositoryProvider.get());
    injectMediaCacheRepo(instance, mediaCacheRepoProvider.get());
    injectEmergencyRepository(instance, emergencyRepositoryProvider.get());
    injectScreenshotRepository(instance, screenshotRepositoryProvider.get());
    injectClockSync(instance, clockSyncProvider.get());
  }

  public static void injectHeartbeatManager(SignagePlayerService instance,
      HeartbeatManager heartbeatManager) {
    // Writing the field directly needs heartbeatManager, like every other target here, to be
    // non-private in SignagePlayerService within this package. Renaming it, or making it private
    // there, breaks this setter.
    instance.heartbeatManager = heartbeatManager;
  }

  public static void injectMqttManager(SignagePlayerService instance, MqttManager mqttManager) {
    instance.mqttManager = mqttManager;
  }

  public static void injectFetchContentUseCase(SignagePlayerService instance,
      FetchContentUseCase fetchContentUseCase) {
    instance.fetchContentUseCase = fetchContentUseCase;
  }

  public static void injectContentRepository(SignagePlayerService instance,
      ContentRepository contentRepository) {
    instance.contentRepository = contentRepository;
  }

  public static void injectMediaCacheRepo(SignagePlayerService instance,
      MediaCacheRepository mediaCacheRepo) {
    // The target field is named mediaCacheRepo, so renaming it in the service must be mirrored
    // here and in injectMembers.
    instance.mediaCacheRepo = mediaCacheRepo;
  }

  public static void injectEmergencyRepository(SignagePlayerService instance,
      EmergencyRepository emergencyRepository) {
    instance.emergencyRepository = emergencyRepository;
  }

  public static void injectScreenshotRepository(SignagePlayerService instance,
      ScreenshotRepository screenshotRepository) {
    instance.screenshotRepository = screenshotRepository;
  }

  public static void injectClockSync(SignagePlayerService instance, ClockSync clockSync) {
    // This is the last assignment made by injectMembers. No value is checked for null before it is
    // stored.
    instance.clockSync = clockSync;
  }
}

/*
 * Provides FetchContentUseCase to the dependency graph by resolving a ContentRepository and a
 * MediaCacheRepository and passing both to the use case constructor. Unlike the worker factories,
 * it needs no runtime arguments, so it implements the plain Factory contract.
 */
package com.zalberix.player.domain.usecase;

import com.zalberix.player.data.repository.ContentRepository;
import com.zalberix.player.data.repository.MediaCacheRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FetchContentUseCase_Factory implements Factory<FetchContentUseCase> {
  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<MediaCacheRepository> mediaCacheRepositoryProvider;

  public FetchContentUseCase_Factory(Provider<ContentRepository> contentRepositoryProvider,
      Provider<MediaCacheRepository> mediaCacheRepositoryProvider) {
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.mediaCacheRepositoryProvider = mediaCacheRepositoryProvider;
  }

  @Override
  public FetchContentUseCase get() {
    // Each get() builds a new use case, but the repositories it receives may be shared objects,
    // depending on how they are bound.
    return newInstance(contentRepositoryProvider.get(), mediaCacheRepositoryProvider.get());
  }

  public static FetchContentUseCase_Factory create(
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<MediaCacheRepository> mediaCacheRepositoryProvider) {
    return new FetchContentUseCase_Factory(contentRepositoryProvider, mediaCacheRepositoryProvider);
  }

  public static FetchContentUseCase newInstance(ContentRepository contentRepository,
      MediaCacheRepository mediaCacheRepository) {
    // Direct construction path for callers that already hold both repositories; the order matches
    // the constructor's parameters.
    return new FetchContentUseCase(contentRepository, mediaCacheRepository);
  }
}

/*
 * Supplies a CachedMediaDao to the dependency graph: get() pulls an AppDatabase from its provider
 * and passes it to DatabaseModule's provideCachedMediaDao. The static method lets code that
 * already holds a database skip the provider.
 */
package com.zalberix.player.di;

import com.zalberix.player.data.local.AppDatabase;
import com.zalberix.player.data.local.dao.CachedMediaDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideCachedMediaDaoFactory implements Factory<CachedMediaDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideCachedMediaDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CachedMediaDao get() {
    return provideCachedMediaDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideCachedMediaDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideCachedMediaDaoFactory(dbProvider);
  }

  public static CachedMediaDao provideCachedMediaDao(AppDatabase db) {
    // If the module method returns null, checkNotNullFromProvides throws at once, so a missing DAO
    // fails here rather than at its first query.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCachedMediaDao(db));
  }
}

/*
 * Supplies a CachedLayoutDao to the dependency graph: get() pulls an AppDatabase from its provider
 * and passes it to DatabaseModule's provideCachedLayoutDao. The static method lets code that
 * already holds a database skip the provider.
 */
package com.zalberix.player.di;

import com.zalberix.player.data.local.AppDatabase;
import com.zalberix.player.data.local.dao.CachedLayoutDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideCachedLayoutDaoFactory implements Factory<CachedLayoutDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideCachedLayoutDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CachedLayoutDao get() {
    return provideCachedLayoutDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideCachedLayoutDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideCachedLayoutDaoFactory(dbProvider);
  }

  public static CachedLayoutDao provideCachedLayoutDao(AppDatabase db) {
    // If the module method returns null, checkNotNullFromProvides throws at once, so a missing DAO
    // fails here rather than at its first query.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCachedLayoutDao(db));
  }
}

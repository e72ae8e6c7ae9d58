/*
 * Hilt module installed in the singleton component that supplies the Room database and its two
 * DAOs.
 */
package com.zalberix.player.di

import android.content.Context
import androidx.room.Room
import com.zalberix.player.data.local.AppDatabase
import com.zalberix.player.data.local.dao.CachedLayoutDao
import com.zalberix.player.data.local.dao.CachedMediaDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Singleton-scoped, so the database named signage_player.db is built once per application
     * component, from the application context.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "signage_player.db").build()

    /**
     * Unscoped: each injection asks the one database for its DAO.
     */
    @Provides
    fun provideCachedLayoutDao(db: AppDatabase): CachedLayoutDao = db.cachedLayoutDao()

    @Provides
    fun provideCachedMediaDao(db: AppDatabase): CachedMediaDao = db.cachedMediaDao()
}

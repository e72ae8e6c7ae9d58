package com.zalberix.player.di

import android.content.Context

import com.zalberix.player.util.SecurePrefs
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        // Gson looks up Double and double separately, so both need the adapter. The trailing X
        // reads the 'Z' as UTC, not as the device's zone.
        return GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .registerTypeAdapter(Double::class.javaObjectType, FlexibleDoubleDeserializer())
            .registerTypeAdapter(Double::class.javaPrimitiveType, FlexibleDoubleDeserializer())
            .create()
    }

    @Provides
    @Singleton
    fun provideSecurePrefs(@ApplicationContext context: Context): SecurePrefs {
        return SecurePrefs(context)
    }
}

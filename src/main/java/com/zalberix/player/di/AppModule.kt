package com.zalberix.player.di

import android.content.Context

import com.zalberix.player.util.SecurePrefs
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

@Module
object AppModule {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        // Gson looks up Double and double separately, so both need the adapter. The quoted 'Z' is
        // matched literally, not parsed as a zone offset.
        return GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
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

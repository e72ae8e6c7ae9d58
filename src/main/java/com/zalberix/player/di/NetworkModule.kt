/*
 * Builds the network stack: one OkHttpClient with two interceptors, wrapped by Retrofit into
 * SignageApiService. Each request first gets a bearer token when one is stored. Its scheme, host
 * and port are then swapped for the server URL read from SecurePrefs at call time, so changing
 * that URL takes effect without rebuilding the client.
 */
package com.zalberix.player.di

import com.zalberix.player.data.remote.SignageApiService
import com.zalberix.player.util.SecurePrefs
import com.google.gson.Gson

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideDynamicBaseUrlInterceptor(securePrefs: SecurePrefs): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            // Read on every request, falling back to the built-in default when no URL is stored.
            val serverUrl = securePrefs.getServerUrl() ?: "https://app.signage-server.example"
            val cleanUrl = serverUrl.trimEnd('/')
            
            // An unparseable URL leaves the request aimed at the Retrofit placeholder base.
            val httpUrl = cleanUrl.toHttpUrlOrNull() ?: return@Interceptor chain.proceed(request)
            
            val newUrl = request.url.newBuilder()
                .scheme(httpUrl.scheme)
                .host(httpUrl.host)
                .port(httpUrl.port)
                .build()
                
            val newRequest = request.newBuilder()
                .url(newUrl)
                .build()
                
            chain.proceed(newRequest)
        }
    }

    @Provides
    @Singleton
    @AuthInterceptorOkHttp
    fun provideAuthInterceptor(securePrefs: SecurePrefs): Interceptor {
        return Interceptor { chain ->
            val token = securePrefs.getBearerToken()
            // header() replaces any existing Authorization value, while with no token the request
            // passes unchanged.
            val request = if (token != null) {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else {
                chain.request()
            }
            chain.proceed(request)
        }
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(
        dynamicBaseUrlInterceptor: Interceptor,
        @AuthInterceptorOkHttp authInterceptor: Interceptor
    ): OkHttpClient {
        // CLEARTEXT lets plain http server URLs connect alongside TLS. Interceptors run in the
        // order added, so the auth header is set before the URL is rewritten.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .addInterceptor(authInterceptor)
            .addInterceptor(dynamicBaseUrlInterceptor)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, gson: Gson): Retrofit {
        return Retrofit.Builder()
            .baseUrl("http://localhost/api/v1/") // Will be overridden by Dynamic Base URL Interceptor
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    @Provides
    @Singleton
    fun provideSignageApiService(retrofit: Retrofit): SignageApiService {
        return retrofit.create(SignageApiService::class.java)
    }
}

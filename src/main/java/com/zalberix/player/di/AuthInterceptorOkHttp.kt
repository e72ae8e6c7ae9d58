/*
 * Qualifier separating the auth Interceptor binding from the unqualified base-URL one.
 */
package com.zalberix.player.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AuthInterceptorOkHttp

/*
 * Application class that has Hilt inject a HiltWorkerFactory and gives it to WorkManager, so
 * workers get injected dependencies.
 */
package com.zalberix.player

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class SignageApplication : Hilt_SignageApplication(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * Reading this before Hilt injects workerFactory would throw, because the field is lateinit.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}

/*
 * Declares the factory type through which androidx.hilt.work creates an ApkUpdateWorker from a
 * Context and WorkerParameters.
 */
package com.zalberix.player.domain.usecase;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ApkUpdateWorker_AssistedFactory extends WorkerAssistedFactory<ApkUpdateWorker> {
}

/*
 * Declares the factory type through which androidx.hilt.work creates a DownloadMediaWorker from a
 * Context and WorkerParameters.
 */
package com.zalberix.player.domain.usecase;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface DownloadMediaWorker_AssistedFactory extends WorkerAssistedFactory<DownloadMediaWorker> {
}

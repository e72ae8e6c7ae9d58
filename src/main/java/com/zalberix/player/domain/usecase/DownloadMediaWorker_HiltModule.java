/*
 * Registers the DownloadMediaWorker assisted factory in a map of worker factories keyed by
 * class-name string.
 */
package com.zalberix.player.domain.usecase;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface DownloadMediaWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.zalberix.player.domain.usecase.DownloadMediaWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      DownloadMediaWorker_AssistedFactory factory);
}

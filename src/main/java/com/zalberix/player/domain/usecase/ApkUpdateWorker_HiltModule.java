/*
 * Registers the ApkUpdateWorker assisted factory in a map of worker factories keyed by class-name
 * string.
 */
package com.zalberix.player.domain.usecase;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ApkUpdateWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.zalberix.player.domain.usecase.ApkUpdateWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(ApkUpdateWorker_AssistedFactory factory);
}

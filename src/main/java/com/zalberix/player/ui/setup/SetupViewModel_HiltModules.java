/*
 * Registers SetupViewModel with Hilt's view model lookup. BindsModule puts the instance into the
 * ViewModel map under SetupViewModel's class key, and KeyModule adds the same key to the key set.
 */
package com.zalberix.player.ui.setup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetupViewModel_HiltModules {
  private SetupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SetupViewModel.class)
    public abstract ViewModel binds(SetupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SetupViewModel.class)
    public static boolean provide() {
      // The boolean carries no meaning; only the key's presence in the set matters.
      return true;
    }
  }
}

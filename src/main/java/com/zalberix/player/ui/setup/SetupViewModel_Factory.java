/*
 * Builds a SetupViewModel for Dagger by taking a value from the SecurePrefs provider on each get
 * call and passing it to the constructor through newInstance; create only wraps the provider.
 */
package com.zalberix.player.ui.setup;

import com.zalberix.player.util.SecurePrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class SetupViewModel_Factory implements Factory<SetupViewModel> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public SetupViewModel_Factory(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public SetupViewModel get() {
    // Each call returns a new view model, so nothing here keeps or reuses an earlier one.
    return newInstance(securePrefsProvider.get());
  }

  public static SetupViewModel_Factory create(Provider<SecurePrefs> securePrefsProvider) {
    return new SetupViewModel_Factory(securePrefsProvider);
  }

  public static SetupViewModel newInstance(SecurePrefs securePrefs) {
    return new SetupViewModel(securePrefs);
  }
}

/*
 * Sets SetupActivity's SecurePrefs field from a Dagger provider: injectMembers fetches one value
 * and passes it to the static setter, which writes the field directly, so the field must not be
 * private.
 */
package com.zalberix.player.ui.setup;

import com.zalberix.player.util.SecurePrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SetupActivity_MembersInjector implements MembersInjector<SetupActivity> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public SetupActivity_MembersInjector(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  public static MembersInjector<SetupActivity> create(Provider<SecurePrefs> securePrefsProvider) {
    return new SetupActivity_MembersInjector(securePrefsProvider);
  }

  @Override
  public void injectMembers(SetupActivity instance) {
    injectSecurePrefs(instance, securePrefsProvider.get());
  }

  // Static so the field can be set from an existing SecurePrefs without constructing an injector.
  public static void injectSecurePrefs(SetupActivity instance, SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }
}

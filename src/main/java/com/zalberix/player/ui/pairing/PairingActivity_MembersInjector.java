/*
 * Sets the SecurePrefs field of a PairingActivity that already exists. On every call,
 * injectMembers asks the stored provider for a value and writes it through injectSecurePrefs. That
 * setter assigns the field directly, so the field must be non-private in PairingActivity. Before
 * that call, this class leaves the field unset.
 */
package com.zalberix.player.ui.pairing;

import com.zalberix.player.util.SecurePrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PairingActivity_MembersInjector implements MembersInjector<PairingActivity> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public PairingActivity_MembersInjector(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  public static MembersInjector<PairingActivity> create(
      Provider<SecurePrefs> securePrefsProvider) {
    return new PairingActivity_MembersInjector(securePrefsProvider);
  }

  @Override
  public void injectMembers(PairingActivity instance) {
    injectSecurePrefs(instance, securePrefsProvider.get());
  }

  public static void injectSecurePrefs(PairingActivity instance, SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }
}

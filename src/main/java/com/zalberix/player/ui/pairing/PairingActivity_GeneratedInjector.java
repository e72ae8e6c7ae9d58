/*
 * Declares the one method through which PairingActivity receives its dependencies.
 */
package com.zalberix.player.ui.pairing;

public interface PairingActivity_GeneratedInjector {
  void injectPairingActivity(PairingActivity pairingActivity);
}

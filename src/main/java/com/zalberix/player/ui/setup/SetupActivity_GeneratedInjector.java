/*
 * Declares one entry point that injects the fields of a given SetupActivity.
 */
package com.zalberix.player.ui.setup;

public interface SetupActivity_GeneratedInjector {
  void injectSetupActivity(SetupActivity setupActivity);
}

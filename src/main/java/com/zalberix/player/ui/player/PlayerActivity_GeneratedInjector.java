/*
 * Declares one entry point that injects the fields of a given PlayerActivity.
 */
package com.zalberix.player.ui.player;

public interface PlayerActivity_GeneratedInjector {
  void injectPlayerActivity(PlayerActivity playerActivity);
}

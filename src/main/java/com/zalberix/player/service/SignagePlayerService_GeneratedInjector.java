/*
 * Declares the one method through which SignagePlayerService receives its dependencies.
 */
package com.zalberix.player.service;

public interface SignagePlayerService_GeneratedInjector {
  void injectSignagePlayerService(SignagePlayerService signagePlayerService);
}

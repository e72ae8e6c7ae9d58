/*
 * Declares the single method through which the root component injects the application object.
 */
package com.zalberix.player;

public interface SignageApplication_GeneratedInjector {
  void injectSignageApplication(SignageApplication signageApplication);
}

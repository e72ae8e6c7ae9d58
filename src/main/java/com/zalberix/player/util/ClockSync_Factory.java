/*
 * Supplies ClockSync for Dagger: ClockSync takes no arguments, so create returns one shared
 * factory and each get builds a new ClockSync.
 */
package com.zalberix.player.util;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class ClockSync_Factory implements Factory<ClockSync> {
  @Override
  public ClockSync get() {
    return newInstance();
  }

  public static ClockSync_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ClockSync newInstance() {
    return new ClockSync();
  }

  // The shared factory is made when this holder class is first loaded, on the first create call.
  private static final class InstanceHolder {
    private static final ClockSync_Factory INSTANCE = new ClockSync_Factory();
  }
}

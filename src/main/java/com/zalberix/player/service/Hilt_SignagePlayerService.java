/*
 * componentManager() creates the ServiceComponentManager on first use. inject() asks its component
 * to fill the service's fields, at most once per instance.
 */
package com.zalberix.player.service;

import androidx.lifecycle.LifecycleService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class Hilt's Gradle plugin generates for @AndroidEntryPoint SignagePlayerService: injects
 * its fields from the service component before onCreate runs.
 */
public abstract class Hilt_SignagePlayerService extends LifecycleService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so the subclass's fields are set before its own
    // onCreate continues past its super call.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check stops two threads from each building a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((SignagePlayerService_GeneratedInjector) generatedComponent()).injectSignagePlayerService(UnsafeCasts.<SignagePlayerService>unsafeCast(this));
    }
  }
}

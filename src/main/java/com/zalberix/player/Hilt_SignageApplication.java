package com.zalberix.player;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class Hilt's Gradle plugin generates for @HiltAndroidApp SignageApplication: builds the
 * singleton component and injects the application before onCreate runs. It sits on PlayerApp, so
 * the one Application Android creates also runs PlayerApp's start-up work.
 */
public abstract class Hilt_SignageApplication extends PlayerApp implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerSignageApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_SignageApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((SignageApplication_GeneratedInjector) generatedComponent()).injectSignageApplication(UnsafeCasts.<SignageApplication>unsafeCast(this));
    }
  }
}

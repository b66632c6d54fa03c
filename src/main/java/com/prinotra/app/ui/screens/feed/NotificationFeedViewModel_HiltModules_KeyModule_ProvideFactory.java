/*
 * Exposes KeyModule's map flag as a Dagger Factory<Boolean>. get() boxes the result of provide(),
 * which forwards to KeyModule.provide(), so every call yields true.
 */
package com.prinotra.app.ui.screens.feed;

import dagger.internal.Factory;

public final class NotificationFeedViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NotificationFeedViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NotificationFeedViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This is set on the first create() call, so all callers share one stateless factory.
   */
  private static final class InstanceHolder {
    private static final NotificationFeedViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NotificationFeedViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies NotificationFeedViewModel to Dagger. get() and newInstance() build a new view model on
 * every call, while create() returns one shared factory.
 */
package com.prinotra.app.ui.screens.feed;

import dagger.internal.Factory;

public final class NotificationFeedViewModel_Factory implements Factory<NotificationFeedViewModel> {
  @Override
  public NotificationFeedViewModel get() {
    return newInstance();
  }

  public static NotificationFeedViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NotificationFeedViewModel newInstance() {
    return new NotificationFeedViewModel();
  }

  /**
   * This class loads only when create() first reads INSTANCE, so the shared factory is built
   * lazily and without locking.
   */
  private static final class InstanceHolder {
    private static final NotificationFeedViewModel_Factory INSTANCE = new NotificationFeedViewModel_Factory();
  }
}

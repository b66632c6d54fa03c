/*
 * Two Dagger modules enter NotificationFeedViewModel into maps keyed by its class. BindsModule
 * adds the view model as a ViewModel value, and KeyModule adds a true flag under the same key.
 */
package com.prinotra.app.ui.screens.feed;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationFeedViewModel_HiltModules {
  private NotificationFeedViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        NotificationFeedViewModel.class
    )
    public abstract ViewModel binds(NotificationFeedViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        NotificationFeedViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Lets the activity component inject dependencies into a MainActivity instance.
 */
package com.prinotra.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

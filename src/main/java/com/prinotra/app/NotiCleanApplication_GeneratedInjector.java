/*
 * Lets the singleton component inject dependencies into the NotiCleanApplication instance.
 */
package com.prinotra.app;

public interface NotiCleanApplication_GeneratedInjector {
  void injectNotiCleanApplication(NotiCleanApplication notiCleanApplication);
}

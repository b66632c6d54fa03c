/*
 * An empty final class that declares no fields or methods.
 */
package com.prinotra.app;

public final class NotiCleanApplication_ComponentTreeDeps {
}

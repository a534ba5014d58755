/*
 * Triggers a reload of the held EnumMapHook on every class event it receives, whatever the event
 * type or class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.enums.EnumMapHook;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Reloads the given {@link EnumMapHook} on every class event.
 */
public class ReloaderClassListener implements ClassEventListener {

  private final EnumMapHook enumMapHook;

  public ReloaderClassListener(EnumMapHook enumMapHook) {
    this.enumMapHook = enumMapHook;
  }

  @Override
  public void onClassEvent(final int eventClassTaskType,
                                   final Class<?> clazz) throws Exception {
    // Both arguments are ignored; each event causes a full reload of the hook.
    enumMapHook.reload();
  }

  @Override
  public int priority() {
    return PRIORITY_CORE;
  }
}

/*
 * Listens for class events and, for every event type except 0, flushes the class from the
 * JavaBeans Introspector caches, then clears its static $callSiteArray field if the class declares
 * one.
 */
package org.zeroturnaround.javarebel.integration;

import java.beans.Introspector;
import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ClassEventListener;

public class IntegrationClassEventListener implements ClassEventListener {
  public void onClassEvent(int eventType, Class clazz) {
    if (eventType == 0) {
      return;
    }

    Introspector.flushFromCaches(clazz);

    try {
      // reset of Groovy call sites
      Field callSiteArrayField = clazz.getDeclaredField("$callSiteArray");
      // An absent field or refused access is ignored.
      callSiteArrayField.setAccessible(true);
      callSiteArrayField.set(null, null);
    } catch (NoSuchFieldException ignore) {
    } catch (IllegalAccessException ignore) {
    }

  }

  public int priority() {
    return 1100000;
  }
}

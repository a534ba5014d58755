/*
 * Handles each class reload event by dropping the class's cached modifiers and, when the JVM lacks
 * full capability, clearing its cached constructor fields.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ClassCacheListener
  implements ClassEventListener
{
  public void onClassEvent(int eventType, Class cls)
  {
    ReflectionHelper3.getModifierCache().remove(cls);
    if (!JvmCapabilities.isFullCapabilityAvailable()) {
      ReflectionHelper3.clearClassCaches(cls);
    }
  }
  
  public int priority()
  {
    return Integer.MAX_VALUE;
  }
}

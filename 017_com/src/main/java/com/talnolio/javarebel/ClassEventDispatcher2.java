package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Loads and initializes the versioned class on class events while a debugger is attached.
 *
 */
final class ClassEventDispatcher2 implements ClassEventListener {

  public void onClassEvent(int type, Class clazz) {
    // Does nothing unless a debugger is attached and full JVM capability is available. Classes
    // without class info are ignored.
    if (!DebuggerIntegrationFactory.isAttached() || !JvmCapabilities.isFullCapabilityAvailable()) {
      return;
    }
    
    ClassFileEntry rci = RebelClassUtil.getRebelClass(clazz);
    if (rci == null) return; // no class info
    
    try {
      clazz = rci.loadVersionedClass();
      // initialize=true runs the versioned class's static initializer. Any failure here is
      // swallowed.
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (Exception e) {
      // ignore
    }
  }

  public int priority() {
    return Integer.MIN_VALUE; 
  }
}

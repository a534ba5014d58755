package com.talnolio.reload;

import com.talnolio.javarebel.hy;
import com.talnolio.javarebel.mk;
import com.talnolio.javarebel.ms;

import java.util.Set;

/**
 * Manages ClassLoader registration to handle custom ClassLoaders properly.
 */
public final class ReloadManager {
 
  private static void unregisterOrigin(ClassLoader contextCL) {
    ClassLoader origin = (ClassLoader) com.talnolio.jrebelbase.facade.g.getOrigin(contextCL);
    
    // A loader without an origin is ignored, so nothing is passed to ai.a_7.
    if (origin != null) {
      ai.a_7(origin);
    }
  }
  
  public static boolean checkValidLicense(Set<Class<?>> classes, Set<mk> label) {
    if ( !ms.a(label)) { // if not valid license
      // When hy.a() holds, a rejected label set throws instead of returning false.
      if (hy.a()) {
        throw new RuntimeException("Class reloading should be enabled");
      }
    } else {
      return true;
    }
    
    return false;
  }
  
  /**
   * Passes the origin of the given loader on unless the loader is already
   * registered or handled otherwise.
   */
  public static void checkAndRegisterCustomClassLoader(ClassLoader contextCL) {

    if ( !isRegistered(contextCL)) {
      
      // Loaders that r.a accepts never reach the origin step.
      if ( !r.a(contextCL)) {
        unregisterOrigin(contextCL);
        
      }
      
    }
    

  }
  
  private static boolean isRegistered(final ClassLoader contextCL) {
    return ai.a(contextCL) != null;
  }

}

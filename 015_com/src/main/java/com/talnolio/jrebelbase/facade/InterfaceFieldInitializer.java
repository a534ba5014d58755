/*
 * Static field access for reloaded classes. isInterfaceFieldInitNeeded copies a static field from
 * the class the module's container yields back into the origin class. The put and get methods
 * write or read a static field of the origin class. Each action runs through
 * SecurityController.doWithoutSecurityManager.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.ReflectionCallRewriter;
import com.talnolio.javarebel.StateTransferLog;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class InterfaceFieldInitializer {
  
  final static RebelLogger log = StateTransferLog.log;
  
  /**
   * Returns true, with no copy made, in four cases: before the first reload, for a
   * single-character class name, when the class has no module, or when the container yields no
   * class. In every other case it returns the copy action's failure flag.
   */
  public static boolean isInterfaceFieldInitNeeded(Class<?> originClass, String name, String originClassName) {
    if (ReloadState.beforeReload()) {
      return true;
    }
    
    if (ReflectionCallRewriter.isSingleCharacter(originClassName)) {
      return true;
    }
    
    ReloadModule module = ModuleRegistry.getModuleForClass(originClass);
    if (module == null) {
      return true;
    }
    
    Class<?> nw = module.getContainer().addReloadedClass(originClass);
    if (nw == null) {
      return true;
    }
    
    return (Boolean) SecurityController.doWithoutSecurityManager(new InterfaceFieldInitAction(nw, name, originClass));
  }
  
  public static void putFinalFieldFromOrigin(Object value, Class<?> originClass, String name) {
    SecurityController.doWithoutSecurityManager(new FinalFieldWriteAction(originClass, name, value));
  }

  public static Object getFinalFieldFromOrigin(Class<?> originClass, String name) {
    return SecurityController.doWithoutSecurityManager(new FinalFieldReadAction(originClass, name));
  }
}

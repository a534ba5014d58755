/*
 * Listens for class reload events and runs two follow-up steps on the version of the class now in
 * force. First it forces static initialization when the class is excluded from its reload group,
 * is an enum, or passes isReloadRequired. Then it calls a static no-argument void `__rebelReload`
 * method if the class declares one. A failure in either step is logged and does not stop the other
 * step or reach the caller.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.MemberInfo2;
import com.talnolio.javarebel.MemberTable;
import com.talnolio.javarebel.MethodResolver;
import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;

import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassEventHandler implements ClassEventListener {
  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // Events may carry an older version of the class, so every check below uses the current one.
    Class<?> origin = VersionFacade.getCurrentClass(klass);
    if (ReloadModuleGroup.isExcluded(ReloadSupport.forClass(origin), origin.getName()) || isReloadRequired(origin) || origin.isEnum()) {
      try {
        UnsafeHelper.ensureInitialized(origin);
      } catch (Throwable e) {
        // Only a warning is logged here, so the `__rebelReload` call below is still attempted.
        Logger2.getLogger("Core").warn("Could not ensure class initialized, where rerun clinit was set for class '" + klass.getName() + "'");
      }
    }
    // The resolver lookup confirms that the method exists and is static, so findStaticOrThrow is
    // reached only when it can succeed.
    ResolvedMethod info = MethodResolver.findMemberOf(origin, "__rebelReload", "()V");
    if ((info) != null && info.isStatic()) {
      try {
        MethodHandleBuilder.findStaticOrThrow(origin, "__rebelReload", void.class).invoke();
      } catch (Throwable e) {
        Logger2.getLogger("Core").errorToConsole("Failed to run {} method on '{}'.", "__rebelReload", ReloadSupport.getOriginalName(origin), e);
      }
    }
  }
  
  @Override
  public int priority() {
    return 2147483637;
  }
  
  // all non-reloadable methods must also exist in the nearest ancestor version's class info
  private boolean isReloadRequired(Class<?> klass) {
    // Returns true only if at least one method is reloadable and every non-reloadable method is
    // found, by name and descriptor, in the base table. A class with no change info or no methods
    // yields false. The base table is built once, on the first non-reloadable method: parent
    // modules are walked until one's loader has info for the mangled name, or the root is reached,
    // and otherwise the class's own table is used. For example, with a reloadable a() and a
    // non-reloadable b(), the result is true exactly when b() is in the base table.
    ClassChange info = ClassChange.getClassInfo(klass);
    if (info == null) return false;
    boolean result = false;
    MemberTable base = null;
    Collection<MemberInfo2> methods = info.getFields().getMethods();
    for (MemberInfo2 each : methods) {
      if (each.isReloadable())
        result = true;
      else {
        if (base == null) {
          MarkerContext module = info.getOwner();
          ClassChange baseClass = null;
          while(baseClass == null && !module.isRoot()) {
            module = module.getParent();
            baseClass = module.getLoader().getClassInfo(module.mangleClassName(klass));
          }
          base = baseClass != null ? baseClass.getFields() : info.getFields();
        }
        if (base.findMethod(each.getName(), each.getDescriptor()) == null) return false;
      }
    }
    return result;
  }
}

/*
 * Reacts to class reload events for the current version of the class. Static initialization is
 * rerun when the class is excluded from its registry, is an enum, or is promotable. After that, a
 * no-arg void __rebelReload method is invoked if the class has a callable one. A failure in either
 * step is logged and does not stop the other.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.MemberEntry;
import com.talnolio.javarebel.MemberIndex;
import com.talnolio.javarebel.MethodFinder;
import com.talnolio.javarebel.MethodInfo;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ReloadInit;
import com.talnolio.jrebelbase.facade.ClassFacade;
import com.talnolio.jrebelbase.methodhandle.MethodHandleAccess;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassEventHandler implements ClassEventListener {

  @Override
  public void onClassEvent(int eventType, Class<?> eventClass) {

    Class<?> klass = ClassFacade.getCurrentClass(eventClass);
    if (ReloadModuleGroup.isExcluded(ClassReloader.getRegistry(klass), klass.getName())
        || isPromotable(klass)
        || klass.isEnum()) {
      try {
        ReloadInit.rerunClinit(klass);
      }
      catch (Throwable e) {
        Logger2.getLogger("Core").info("Could not ensure class initialized, where rerun clinit " +
            "was set for class '" + eventClass.getName() + "'");
      }
    }
    MethodInfo methodInfo = MethodFinder.find(klass, "__rebelReload", "()V");
    if (methodInfo != null && methodInfo.isCallable()) {
      try {
        MethodHandleAccess.findMethod(klass, "__rebelReload", void.class).invoke();
      } catch (Throwable t) {
        Logger2.getLogger("Core").error("Failed to run {} method on '{}'.", "__rebelReload", ClassReloader.getBaseClassName(klass), t);
      }
    }
  }

  @Override
  public int priority() {
    return Integer.MAX_VALUE - 10;
  }

  /**
   * If we have any own methods and all the inherited ones are available in base
   * then we can promote them back to base as is.
   */
  private boolean isPromotable(Class<?> klass) {
    final DependencyInfo di = DependencyInfo.of(klass);
    if (di == null) return false;

    MemberIndex s = null;
    boolean anyOwn = false;
    for (MemberEntry entry : di.getIndex().entries()) {

      if (entry.isOwnMember()) {
        anyOwn = true;
        continue;
      }

      // The reference index is resolved once, lazily, on the first inherited entry. The walk goes
      // forward from the start changeset until one has class info or the base is reached. If none
      // has info, the class's own index is used.
      if (s == null) {
        DependencyInfo ld = null;
        Changeset l = di.getStart();
        while (ld == null && !l.isBase()) {
          l = l.next();
          ld = l.getLoader().getClassInfo(l.getClassName(klass));
        }
        s = ld != null
            ? ld.getIndex()
            : di.getIndex();
      }

      if (s.find(entry.getName(), entry.getDescriptor()) == null) {
        return false;
      }
    }
    // A class with no own members is never promotable, even when every inherited entry is found.
    return anyOwn;
  }
}

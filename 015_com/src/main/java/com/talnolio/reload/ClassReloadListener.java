/*
 * Reruns a reloaded class's static initializer when needed and then calls its static no-argument
 * __rebelReload method, on each class event. onClassEvent first maps the event's class to its
 * current version and finds its reload group. Three cases trigger a rerun of the initializer: the
 * group excludes the class, needsReinit says so, or the class is an enum. needsReinit compares the
 * class's method settings with those of the nearest earlier module version. Failures in either
 * step are only logged, so one bad class does not stop the event.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ReflectionHelper;
import com.talnolio.javarebel.ClassContext;
import com.talnolio.javarebel.CompanionSettings;
import com.talnolio.javarebel.MethodInfo;
import com.talnolio.javarebel.MemberLookup;
import com.talnolio.javarebel.FieldInfo;
import com.talnolio.javarebel.ClassInitializer;
import com.talnolio.javarebel.Logger2;
import com.talnolio.jrebelbase.facade.ClassFacade;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Reruns class initialization and the {@code __rebelReload} method on class events.
 */
class ClassReloadListener implements ClassEventListener {

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    Class<?> origin = ClassFacade.getCurrentClass(klass);
    ReloadModuleGroup reloader = ReloadController.getReloaderForClass(origin);
    // A failed rerun only logs a warning, so the __rebelReload call below is still attempted.
    if (ReloadModuleGroup.isExcluded(reloader, origin.getName()) ||
        needsReinit(origin) || origin.isEnum()) {

      try {
        ClassInitializer.rerunClinit(origin);
      } catch (Throwable t) {
        Logger2.getLogger("Core").
          warn("Could not ensure class initialized, where rerun clinit was set for class '" +
            klass.getName() + "'");
      }
    }

    // The lookup uses the descriptor ()V, so only a no-argument void __rebelReload qualifies;
    // invoke(null) calls it as a static method, and any failure is logged with the class's
    // versioned name.
    FieldInfo mi = MemberLookup.findMethodInfo(origin, "__rebelReload", "()V");

    if (mi != null && mi.isInvocable()) {
      try {
        Method me = ReflectionHelper.getMethodAccessible(origin, "__rebelReload", new Class[0]);
        me.invoke(null);
      } catch (Throwable t) {
        Logger2.getLogger("Core").
          error("Failed to run {} method on '{}'.", "__rebelReload",
            ReloadController.getVersionedName(origin), t);
      }
    }
  }

  @Override
  public int priority() {
    return Integer.MAX_VALUE - 10;
  }

  /**
   * Returns true only when some method is marked and every unmarked method also exists, by name
   * and descriptor, in the earlier version's settings; the first unmatched unmarked method returns
   * false at once.
   */
  private boolean needsReinit(Class<?> origin) {

    // latest version of the class
    ClassContext info = ClassContext.of(origin);
    CompanionSettings thisC = null;
    boolean excluded = false;
    for (MethodInfo mi : info.getSettings().getMethods()) {
      if (mi.isMarked()) {
        excluded = true;
      } else {
        // The earlier settings are looked up lazily, once per call, and only when an unmarked
        // method needs comparing.
        if (thisC == null) {
          ReloadModule module = info.getModule();
          ClassContext tmpInfo = null;
          // look until previous version is found
          while (tmpInfo == null && !module.isRoot()) {
            module = module.getPrevious();
            ReloadModule foundModule = module;
            tmpInfo = foundModule.getContainer().getInfo(foundModule.toRenamedName(origin));
          }

          thisC = tmpInfo != null ? tmpInfo.getSettings() : info.getSettings();
        }
        MethodInfo same = thisC.findMethod(mi.getName(), mi.getDescriptor());
        if (same == null) {
          // nothing to compare
          return false;
        }
      }
    }
    return excluded;
  }
}

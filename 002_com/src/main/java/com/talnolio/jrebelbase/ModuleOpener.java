/*
 * Grants this code's module access to other modules at runtime, so it can use their packages
 * reflectively. When this class is itself in java.base, it calls the internal Modules API to add
 * reads, exports and opens toward the boot loader's unnamed module. Otherwise it uses
 * Instrumentation.redefineModule to grant reads, exports and opens to its own module. A shared set
 * of module names makes each module's first request the only one processed.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.Logger2;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdk.internal.loader.BootLoader;
import jdk.internal.module.Modules;

public class ModuleOpener {

  private static final Module baseModule = Object.class.getModule();
  private static final Module ownModule = ModuleOpener.class.getModule();
  /**
   * Keyed by Module.toString; Set.add returns false for a name already present, and the
   * synchronized wrapper makes that check-and-insert atomic across threads.
   */
  private static final Set<String> openedModules = Collections.synchronizedSet(new HashSet<String>());

  static { ClassLoader.getSystemClassLoader().getUnnamedModule().getPackages(); }
  /**
   * True only when this class was loaded into java.base itself, which is the only case where the
   * internal Modules calls in exposeModule are reachable directly.
   */
  private static boolean isSameModule() {
    return (ownModule == baseModule);
  }

  public static Module getUnnamedModule2() {
    return BootLoader.getUnnamedModule();
  }

  public static void openBaseModule(Instrumentation inst) {
    // The base module is opened at most once, because a repeated call finds its name already in
    // the set and skips everything, including the log line.
    if (openedModules.add(baseModule.toString())) {
      if (isSameModule()) {
        exposeModule(baseModule);
      } else {
        try {
          // The arguments are extraReads, extraExports, extraOpens, extraUses and extraProvides,
          // so this call only makes java.base read our module; exports and opens follow in
          // redefineExports.
          inst.redefineModule(baseModule, Collections.singleton(ownModule), Collections.<String, Set<Module>> emptyMap(), Collections.<String, Set<Module>> emptyMap(), Collections.<Class<?>> emptySet(), Collections.<Class<?>, List<Class<?>>> emptyMap());

          redefineExports(inst, baseModule);
        } catch (IllegalAccessError e) {
          exposeModule(baseModule);
        }
      }

      Logger2.getLogger("Core").info("Base module: {}, Our module: {}, System cl: {}, cl's unnamed: {}", baseModule, ownModule, ClassLoader.getSystemClassLoader(), ClassLoader.getSystemClassLoader().getUnnamedModule());
    }
  }

  /**
   * Same once-per-name rule as openBaseModule, but it only grants exports and opens, with no extra
   * read edge and no fallback handler.
   */
  public static void openModule(Instrumentation inst, Module module) {
    if (openedModules.add(module.toString())) {
      if (isSameModule())
        exposeModule(module);
      else
        redefineExports(inst, module);
    }
  }

  /**
   * Builds one map that sends every package of the module to the singleton set holding our module,
   * and passes it as both the exports and the opens argument.
   */
  private static void redefineExports(Instrumentation inst, Module module) {
    final Set<Module> ourModuleSet = Collections.singleton(ownModule);
    Map<String, Set<Module>> exportMap = new HashMap<String, Set<Module>>();
    for (String pn : module.getPackages()) {
      exportMap.put(pn, ourModuleSet);
    }
    // extraReads is empty here; only package access changes, so a module with no packages gets an
    // empty map and nothing is granted.
    inst.redefineModule(module, Collections.<Module> emptySet(), exportMap, exportMap, Collections.<Class<?>> emptySet(), Collections.<Class<?>, List<Class<?>>> emptyMap());
  }

  /**
   * Targets the boot loader's unnamed module rather than ownModule: first a read edge, then an
   * export and an open for each package.
   */
  private static void exposeModule(Module m) {
    Modules.addReads(m, getUnnamedModule2());
    for (String pname : m.getPackages()) {
      Modules.addExports(m, pname, getUnnamedModule2());
      Modules.addOpens(m, pname, getUnnamedModule2());
    }
  }
}

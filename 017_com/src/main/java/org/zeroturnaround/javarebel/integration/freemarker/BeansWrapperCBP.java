/*
 * Patches FreeMarker's BeansWrapper so its per-class introspection caches follow class reloads.
 * Before getClassKeyMap runs, the reloader checks its class argument. After
 * introspectClassInternal runs, the wrapper registers a weak listener for that class. The wrapper
 * becomes a ClassEventListener whose onClassEvent calls removeIntrospectionInfo, and that method
 * is generated when the class lacks one.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeansWrapperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader c, CtClass ct) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    ct.addInterface(pool.get(classForName("org.zeroturnaround.javarebel.ClassEventListener").getName()));

    CtMethod getClassKeyMapMethod = ct.getDeclaredMethod("getClassKeyMap");
    // checkAndReload runs before the original body, so a changed class is reloaded before its key
    // map is read.
    getClassKeyMapMethod.insertBefore(""
        + "ReloaderFactory.getInstance().checkAndReload($1);");

    CtMethod introspectClassInternalMethod = ct.getDeclaredMethod("introspectClassInternal");
    introspectClassInternalMethod.insertAfter(""
        + "ReloaderFactory.getInstance().addClassReloadListener($1, WeakUtil.weakCEL(this));");

    // Only a NotFoundException from this lookup leads to adding the method; an existing
    // removeIntrospectionInfo is left as it is.
    try {
      CtMethod removeIntrospectionInfoMethod = ct.getDeclaredMethod("removeIntrospectionInfo");
    } catch (NotFoundException e) {
      // The generated method removes the class from classCache and its name from cachedClassNames
      // under the classCache lock. It then clears modelCache while also holding the wrapper's own
      // lock.
      CtMethod removeIntrospectionInfoMethod =
          CtNewMethod
              .make(
                  ""
                      + "void removeIntrospectionInfo(Class clazz) {"
                      + "  synchronized(classCache) {"
                      + "    classCache.remove(clazz);"
                      + "    cachedClassNames.remove(clazz.getName());"
                      + "    synchronized(this) {"
                      + "      modelCache.clearCache();"
                      + "    }"
                      + "  }"
                      + "}", ct);
      ct.addMethod(removeIntrospectionInfoMethod);
    }

    // Every class event for a registered class, whatever its eventType, drops that class's cached
    // introspection data.
    CtMethod onClassEventMethod = CtNewMethod
        .make(""
            + "public void onClassEvent(int eventType, Class klass) {"
            + "  removeIntrospectionInfo(klass);"
            + "}", ct);
    ct.addMethod(onClassEventMethod);

    CtMethod priorityMethod = CtNewMethod
        .make(""
            + "public int priority() { return 0; }", ct);
    ct.addMethod(priorityMethod);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}

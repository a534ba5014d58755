package org.zeroturnaround.javarebel.integration.classmate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.classmate.JrResolvedTypeCache;
import org.zeroturnaround.javarebel.classmate.JrResolvedTypeKey;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ClassMate type cache CBP (ResolvedTypeCache up to 1.3, LRUTypeCache and ConcurrentTypeCache
 * after). Each cache registers itself for class reloads and drops the entries whose key refers
 * to the reloaded class, so no resolved type with stale members is served. Caches without a
 * _map field (the abstract ResolvedTypeCache of newer versions) are left unchanged.
 */
public class ResolvedTypeCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .skipIfNoField("_map")
        .importPackage("java.util")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.classmate")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .addInterface(ClassEventListener.class)
        .addInterface(JrResolvedTypeCache.class)
        .addField("private volatile boolean __jrReloadDisabled;")
        .insertAfterLeafCtors("{"
            + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
            + "}")
        .addMethod("public void jrDisableReload() {"
            + "  __jrReloadDisabled = true;"
            + "}")
        .addMethod("public synchronized void onClassEvent(int eventType, Class klass) {"
            + "  if (__jrReloadDisabled || eventType != ClassEventListener.EVENT_RELOADED)"
            + "    return;"
            + "  Iterator it = ((Map) _map).keySet().iterator();"
            + "  while (it.hasNext()) {"
            + "    Object key = it.next();"
            + "    if (!(key instanceof JrResolvedTypeKey) || ((JrResolvedTypeKey) key).jrRefersTo(klass))"
            + "      it.remove();"
            + "  }"
            + "}")
        .addMethod("public int priority() {"
            + "  return PRIORITY_DEFAULT;"
            + "}");
  }

  /**
   * ClassMate cache key CBP (ResolvedTypeCache$Key up to 1.3, ResolvedTypeKey after): lets the
   * cache ask the key whether it refers to a reloaded class.
   */
  public static class KeyCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      CBPs.process(cp, ctClass)
          .skipIfNoField("_erasedType")
          .importPackage("org.zeroturnaround.javarebel.classmate")
          .addInterface(JrResolvedTypeKey.class)
          .addMethod("public boolean jrRefersTo(Class klass) {"
              + "  if (klass.isAssignableFrom(_erasedType))"
              + "    return true;"
              + "  for (int i = 0; _typeParameters != null && i < _typeParameters.length; i++) {"
              + "    if (klass.isAssignableFrom(_typeParameters[i].getErasedType()))"
              + "      return true;"
              + "  }"
              + "  return false;"
              + "}");
    }
  }
}

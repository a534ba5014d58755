/*
 * Turns the loaded class into a reload listener that clears its own entry from ReflectionUtil's
 * method cache. process makes the class public, adds the ClassEventListener interface, patches
 * every constructor to register the new instance, then adds priority and onClassEvent. The
 * generated code reads a field named type on the patched class, so each instance clears the cache
 * entry for the type it holds.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ReflectionUtilMethodCacheCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the generated source strings below name classes such as Field and
    // WeakReference without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");

    // make the class public
    ctClass.setModifiers(ctClass.getModifiers() & ~(Modifier.PRIVATE | Modifier.PROTECTED) | Modifier.PUBLIC);

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    patchConstructors(ctClass);
    implementClassEventListener(ctClass);
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor ctConstructors[] = ctClass.getConstructors();

    for(int i = 0; i < ctConstructors.length; i++) {
      // insertAfter runs at each constructor's normal return, where $0 is the new instance.
      // Wrapping it in a WeakReference lets the listener registry hold it without keeping the
      // instance reachable.
      ctConstructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
  }

  private void implementClassEventListener(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(
        CtNewMethod.make(
            "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT;" +
            "}", ctClass));

    // onClassEvent acts only on EVENT_RELOADED where the reloaded class is this.type or one of its
    // supertypes. For example, reloading Base when this.type is its subclass Sub proceeds, while
    // reloading an unrelated class returns. It then reads the static methodCache field
    // reflectively, with setAccessible permitting a non-public field, and removes the entry keyed
    // by this.type.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom(this.type)) {" +
            "    return;" +
            "  }" +
            "  Field f = org.jboss.el.util.ReflectionUtil.class.getDeclaredField(\"methodCache\");" +
            "  f.setAccessible(true);" +
            "  org.jboss.el.util.ReferenceCache rc = (org.jboss.el.util.ReferenceCache) f.get(null);" +
            "  rc.remove(this.type);" +
            "}", ctClass));
  }
}

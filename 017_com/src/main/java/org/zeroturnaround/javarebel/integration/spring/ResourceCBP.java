/*
 * Makes each class passed to this processor implement JrResource. The interface is resolved once
 * through Class.forName, and its name is then looked up in the Javassist pool before being added.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResourceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass clazz = cp.get(((jrResourceClass == null ? (jrResourceClass = classForName("org.zeroturnaround.javarebel.spring.JrResource")) : jrResourceClass)).getName());
    ctClass.addInterface(clazz);
  }
  static Class jrResourceClass;

  /**
   * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException kept as its
   * cause.
   */
  static Class classForName(String name) { try { return Class.forName(name); } catch(ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }}

}

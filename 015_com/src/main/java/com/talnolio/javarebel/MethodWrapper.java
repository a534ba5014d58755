/*
 * Wraps chosen declared methods of a class being loaded so that each call is bracketed by
 * Profiler2.enter and Profiler2.exit. For each selected method, the original body is copied into a
 * new method with a prefixed name. The original method's body is then replaced by a call to that
 * copy inside try/finally.
 */
package com.talnolio.javarebel;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MethodWrapper extends JavassistClassBytecodeProcessor {
  
  private final Collection<String> methodNames;

  public MethodWrapper(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    // The array is taken before any copies are added, so the new "__jr_profile__" methods are
    // never wrapped themselves in this loop.
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // An empty name collection selects every declared method.
      if (methodNames.size() == 0 || methodNames.contains(methods[i].getName())) {
        // The null class map means the copy keeps all type names unchanged.
        CtMethod newMethod = CtNewMethod.copy(methods[i], "__jr_profile__" + methods[i].getName(), cc, null);
        cc.addMethod(newMethod);
        // $$ forwards all original arguments, and the finally runs exit even when the copy throws,
        // so enter and exit stay paired.
        methods[i].setBody("{" +
        "  "+Profiler2.class.getName()+".enter();" +
        "  try {" +
        "    return "+newMethod.getName()+"($$);" +
        "  } finally {" +
        "    "+Profiler2.class.getName()+".exit();" +
        "  }" +
        "}");
      }
    }
  }

}

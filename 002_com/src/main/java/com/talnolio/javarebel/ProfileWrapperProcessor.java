/*
 * Wraps selected methods so each call is bracketed by ProfilerHooks.enter() and
 * ProfilerHooks.exit(). Each chosen method's body is copied into a new method on the same class,
 * and the original body is replaced by one that calls enter, forwards all arguments to the copy
 * through $$, and calls exit in a finally block, so exit runs on both return and exception.
 */
package com.talnolio.javarebel;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class ProfileWrapperProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  private final Collection<String> methodNames;

  public ProfileWrapperProcessor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {

    // The array is taken before the copies are added, so the __jr_profile__ methods are not
    // wrapped themselves.
    CtMethod[] methods = c.getDeclaredMethods();
    for (int i=0; i<methods.length; i++) {
      if (methodNames.size()==0 || methodNames.contains(methods[i].getName())) {
        CtMethod m = CtNewMethod.copy(methods[i], "__jr_profile__"+methods[i].getName(), c, null);
        c.addMethod(m);
        methods[i].setBody("{"+
          "  "+ProfilerHooks.class.getName()+".enter();"+
          "  try {"+
          "    return "+m.getName()+"($$);"+
          "  } finally {"+
          "    "+ProfilerHooks.class.getName()+".exit();"+
          "  }"+
          "}");
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }

}

/*
 * Makes selected methods hand their receiver, arguments and return value to ProfilerHooks, but
 * only while ProfilerHooks.isActive() is true. For each chosen method it builds a source block
 * that fills an Object array and calls register at entry, then adds a registerReturn call after
 * the body. Primitive values are turned into strings by concatenating them with an empty string
 * before they are stored.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class ParamRegisterProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  private final Collection<String> methodNames;

  public ParamRegisterProcessor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {

    CtMethod[] methods = c.getDeclaredMethods();
    for (int i=0;i<methods.length;i++) {
      // Abstract and native methods have no body to insert into, so they are skipped.
      if (Modifier.isAbstract(methods[i].getModifiers()) || Modifier.isNative(methods[i].getModifiers()))
        continue;
      // An empty collection selects every declared method.
      if (methodNames.size()==0 || methodNames.contains(methods[i].getName())) {
        // Instance methods reserve slot 0 for $0; e.g. an instance method f(int x, String s) gets
        // a 3-element array [this, "" + x, s], while a static one gets a 2-element array.
        int offset = (Modifier.isStatic(methods[i].getModifiers()))?0:1;
        StringBuilder sb = new StringBuilder("if ("+ProfilerHooks.class.getName()+".isActive()) {");
        sb.append("  Object[] param = new Object[").append(offset+methods[i].getParameterTypes().length).append("];");
        if (offset==1)
          sb.append("param[0] = $0;");
        for (int j=0; j<methods[i].getParameterTypes().length; j++) {
          if (!methods[i].getParameterTypes()[j].isPrimitive())
            sb.append("param[").append(j+offset).append("] = $").append(j+1).append(";");
          else
            sb.append("param[").append(j+offset).append("] = \"\" + $").append(j+1).append(";");
        }
        sb.append("  "+ProfilerHooks.class.getName()+".register(param);}");
        methods[i].insertBefore(sb.toString());

        // $_ is the value about to be returned; primitive results are converted to a string the
        // same way as primitive arguments.
        if (methods[i].getReturnType()!=null) {
          if (!methods[i].getReturnType().isPrimitive())
            methods[i].insertAfter("if ("+ProfilerHooks.class.getName()+".isActive())  "+ProfilerHooks.class.getName()+".registerReturn($_);");
          else
            methods[i].insertAfter("if ("+ProfilerHooks.class.getName()+".isActive())  "+ProfilerHooks.class.getName()+".registerReturn(\"\" + $_);");
        }
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}

/*
 * Inserts code into selected non-abstract, non-native declared methods of a class being loaded.
 * While Profiler2.isActive() holds, the code passes the receiver and arguments to
 * Profiler2.register before the body, and the result to Profiler2.registerReturn after it. An
 * empty name collection selects every such method.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RegisterInstrumentor extends JavassistClassBytecodeProcessor {

  private final Collection<String> methodNames;

  public RegisterInstrumentor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (!Modifier.isAbstract(methods[i].getModifiers()) && !Modifier.isNative(methods[i].getModifiers()) && (methodNames.size() == 0 || methodNames.contains(methods[i].getName()))) {
        // For instance methods slot 0 holds $0, so arguments shift by one; for example, an
        // instance method taking (int, String) gets param[0] = $0, param[1] = "" + $1, param[2] =
        // $2.
        int start = Modifier.isStatic(methods[i].getModifiers()) ? 0 : 1;

        StringBuilder sb = new StringBuilder();
        sb
            .append("if (").append(Profiler2.class.getName()).append(".isActive()) {")
            .append("  Object[] param = new Object[").append(start + methods[i].getParameterTypes().length).append("];");
        if (start == 1) {
          sb.append("param[0] = $0;");
        }
        for (int j = 0; j < methods[i].getParameterTypes().length; j++) {
          // Primitive arguments are converted to strings by concatenation with "" so they fit into
          // Object[].
          if (!methods[i].getParameterTypes()[j].isPrimitive()) {
            sb.append("param[").append(j + start).append("] = $").append(j + 1).append(";");
          } else {
            sb.append("param[").append(j + start).append("] = \"\" + $").append(j + 1).append(";");
          }
        }
        sb.append("  ").append(Profiler2.class.getName()).append(".register(param);")
          .append("}");
        methods[i].insertBefore(sb.toString());
        // Reference results are passed as they are, primitive ones as strings; the insertAfter
        // code runs only when the method returns normally.
        if (methods[i].getReturnType() != null) {
          if (!methods[i].getReturnType().isPrimitive()) {
            methods[i].insertAfter("" +
            "if (" + Profiler2.class.getName() + ".isActive())" +
            "  " + Profiler2.class.getName() + ".registerReturn($_);" +
            "");
          } else {
            methods[i].insertAfter("" +
            "if (" + Profiler2.class.getName() + ".isActive())" +
            "  " + Profiler2.class.getName() + ".registerReturn(\"\" + $_);" +
            "");
          }
        }
      }
    }
  }
  
}

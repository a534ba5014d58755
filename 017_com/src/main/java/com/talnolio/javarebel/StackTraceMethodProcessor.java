/*
 * Appends filtering to the processed class's getInternalStackTrace and getOurStackTrace methods so
 * their returned arrays go through StackTraceFilter.filterStackTrace, but only once
 * AgentBootstrap.premain_called is true. Each method is handled independently and simply skipped
 * when the class does not declare it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StackTraceMethodProcessor extends JavassistClassBytecodeProcessor {
  /**
   * Both resolved lazily and cached; only their names go into the generated source.
   */
  static Class agentClass;
  static Class filterClass;

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // Order is not significant; each step only touches its own method.
    instrumentInternalStackTrace(pool, clazz);
    instrumentOurStackTrace(pool, clazz);
  }

  private void instrumentInternalStackTrace(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod("getInternalStackTrace");

      StringBuffer sb = new StringBuffer();
      // Generated text: if (com.talnolio.javarebel.AgentBootstrap.premain_called)  $_ =
      // com.talnolio.javarebel.StackTraceFilter.filterStackTrace($_); so before premain has run
      // the array is returned unfiltered.
      sb.append("if ("); sb.append((agentClass == null ? agentClass = new AgentBootstrap[0].getClass().getComponentType() : agentClass).getName()); sb.append(".premain_called)"); sb.append("");

      sb.append("  "); sb.append("$_ = ");
      sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName()); sb.append(".filterStackTrace($_);");
      
      // insertAfter code runs at normal return with $_ holding the return value, so assigning $_
      // replaces what the caller receives.
      method.insertAfter(sb.toString());
    }
    catch (NotFoundException e) {
      // ignore exception
    }
  }

  private void instrumentOurStackTrace(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod("getOurStackTrace");

      StringBuffer sb = new StringBuffer();
      sb.append("if ("); sb.append((agentClass == null ? agentClass = new AgentBootstrap[0].getClass().getComponentType() : agentClass).getName()); sb.append(".premain_called)"); sb.append("");

      sb.append("  "); sb.append("$_ = ");
      sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName()); sb.append(".filterStackTrace($_);");

      method.insertAfter(sb.toString());
    }
    catch (NotFoundException e) {
      // ignore exception
    }
  }

}

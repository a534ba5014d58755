/*
 * Replaces each call named dumpThreads inside the edited method so its StackTraceElement[][]
 * result goes through StackTraceFilter.filterStackTrace and the filtered array becomes the call's
 * value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

  class AllStackTracesCallEditor extends ExprEditor {
    
    static Class filterClass;
    
    final ThreadStackTraceProcessor processor;
    
    AllStackTracesCallEditor(ThreadStackTraceProcessor processor) {
      this.processor = processor;
    }
    
    public void edit(MethodCall call) throws CannotCompileException {
      if ("dumpThreads".equals(call.getMethodName())) {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("  "); sb.append("StackTraceElement[][] result = ");
        sb.append("$proceed($$);");
        sb.append("  ");
        // The Class#method form calls the static filterStackTrace, and $_ receives its return
        // value instead of the raw result.
        sb.append("$_ = "); sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName()); sb.append("#filterStackTrace(result);");
        sb.append("}");
        call.replace(sb.toString());
      }
    }
  }

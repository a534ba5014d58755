/*
 * Rewrites calls inside the method it is applied to: each dumpThreads call and each getStackTrace
 * call has its result run through StackTraceFilter.filterStackTrace, and the filtered array is
 * what the caller sees.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

  class StackTraceCallEditor extends ExprEditor {
    
    /**
     * Resolved on first use and shared by both branches.
     */
    static Class filterClass;
    
    final ThreadStackTraceProcessor processor;
    
    StackTraceCallEditor(ThreadStackTraceProcessor processor) {
      this.processor = processor;
    }
    
    public void edit(MethodCall call) throws CannotCompileException {
      if ("dumpThreads".equals(call.getMethodName())) {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("  "); sb.append("StackTraceElement[][] result = ");
        sb.append("$proceed($$);");
        sb.append("  ");
        // Here the result is a StackTraceElement[][], so the two-dimensional filterStackTrace
        // overload is chosen.
        sb.append("$_ = "); sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName()); sb.append("#filterStackTrace(result);");
        sb.append("}");
        call.replace(sb.toString());
      } else if ("getStackTrace".equals(call.getMethodName())) {
      	StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("  "); sb.append("StackTraceElement[] result = ");
        sb.append("$proceed($$);");
        sb.append("  ");
        sb.append("$_ = "); sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName()); sb.append("#filterStackTrace(result);");
        sb.append("}");
        call.replace(sb.toString());      	
      } 
    }
  }

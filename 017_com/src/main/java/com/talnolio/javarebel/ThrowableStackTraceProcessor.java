/*
 * Adds code at the end of the processed class's super-calling constructors that replaces its
 * stack-trace field with StackTraceFilter.filterStackTrace of that field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ThrowableStackTraceProcessor extends JavassistClassBytecodeProcessor {
  
  static Class filterClass;

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // Stays null unless the class declares a field named stackTrace, or failing that stackTraces;
    // with neither, the class is left untouched.
    String fieldName = null;    
    try {
      clazz.getDeclaredField("stackTrace");
      fieldName = "stackTrace";
    }
    catch(NotFoundException e) {
      // ignore exception
    }

    if (fieldName == null) {
      try {
        clazz.getDeclaredField("stackTraces");
        fieldName = "stackTraces";
      }
      catch(NotFoundException e) {
        // ignore exception
      }
    }
    
    if (fieldName == null) return;
        
    CtConstructor[] ctors = clazz.getDeclaredConstructors();
    for (int i = 0, c = ctors.length; i < c; i++) {
      CtConstructor ctor = ctors[i];
      // Constructors starting with this(...) reach one that calls super, so filtering only in the
      // latter applies it once per object.
      if (ctor.callsSuper()) {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        // With fieldName "stackTrace" this yields { this.stackTrace =
        // com.talnolio.javarebel.StackTraceFilter.filterStackTrace(this.stackTrace); }.
        sb.append("  ");sb.append("this."); sb.append(fieldName); sb.append(" = ");          
        sb.append((filterClass == null ? filterClass = new StackTraceFilter[0].getClass().getComponentType() : filterClass).getName());
        sb.append(".filterStackTrace(this.");
        sb.append(fieldName);
        sb.append(");");
        sb.append("}");
        ctor.insertAfter(sb.toString());
      }
    }
  }
}

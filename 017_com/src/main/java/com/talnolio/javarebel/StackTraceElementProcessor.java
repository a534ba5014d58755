/*
 * Makes sure the processed class has a constructor taking (String, String, String, int). If none
 * exists, it compiles one from source that throws NullPointerException for a null declaring class
 * or method name and then assigns the four fields.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StackTraceElementProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    try {
      // The lookup serves only as an existence test: NotFoundException is the signal to add the
      // constructor, and an existing constructor is left untouched.
      cc.getDeclaredConstructor(pool.get(new String[] {String.class.getName(), String.class.getName(), String.class.getName(), int.class.getName() } ));
    } catch (NotFoundException ex) {
      // The added source assigns declaringClass, methodName, fileName and lineNumber, so the class
      // must declare fields with those names for CtNewConstructor.make to compile it. fileName may
      // be null; only the first two arguments are checked.
      cc.addConstructor(CtNewConstructor.make(
              " public StackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber) {" + 
              "         if (declaringClass == null) {" +
              "                   throw new NullPointerException(\"Declaring class is null\");" + 
              "                }" +
              "               if (methodName == null) {" +
              "                   throw new NullPointerException(\"Method name is null\");" +
              "                }" +
              "               this.declaringClass = declaringClass;" +
              "           this.methodName     = methodName;" +
              "               this.fileName       = fileName;" +
              "               this.lineNumber     = lineNumber;" +
              "           }", cc));
    }
    
  }
}

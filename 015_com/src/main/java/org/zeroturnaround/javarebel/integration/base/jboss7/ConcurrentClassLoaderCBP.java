/*
 * Rewrites a class loader class with Javassist so that classes and resources under a fixed set of
 * package prefixes are looked up in another loader before the original method body runs. process
 * first checks for a definingLoader field, because the injected code either calls that loader or
 * falls back to the system loader or the superclass. It then prepends code to performLoadClass,
 * getResource and getResourceAsStream, which must all exist or NotFoundException leaves process.
 * Last, if performLoadClassChecked exists, the call to definePackageIfNecessary inside it is
 * wrapped in a lock on the condition field.
 */
package org.zeroturnaround.javarebel.integration.base.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the class loader delegate JRebel classes and resources to the defining or system class loader.
 */
public class ConcurrentClassLoaderCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    boolean definingLoaderExist = false;

    // Whether the field exists decides which delegation code is compiled in; when it is missing,
    // the flag stays false and the fallback forms are used.
    try {
      ctClass.getDeclaredField("definingLoader");
      definingLoaderExist = true;
    }
    catch (NotFoundException nfe) {
      // no definingLoader field in this class
    }

    CtMethod performLoadClass = ctClass.getDeclaredMethod("performLoadClass");
    // Classes under com.talnolio.javarebel.gen are left to the normal lookup. A
    // ClassNotFoundException in the delegate is swallowed, so the original method body then runs.
    performLoadClass.insertBefore("if (className != null && (className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\")) && !className.startsWith(\"com.talnolio.javarebel.gen\")) { "
        + " try {"
        + (definingLoaderExist ? "    return definingLoader != null ? definingLoader.loadClass(className) : findSystemClass(className);"
            : "    return findSystemClass(className);")
            + "  } catch (ClassNotFoundException e) {" + "  }" + "}");

    CtMethod getResource = ctClass.getDeclaredMethod("getResource");
    // Resource names use slashes, and $1 is the method's first parameter. A null result falls
    // through to the original body, so a resource the other loader lacks is still found the usual
    // way.
    getResource.insertBefore("if ($1 != null && ( "
        + " $1.startsWith(\"com/talnolio/javarebel/\") || "
        + "  $1.startsWith(\"org/zeroturnaround/javarebel/\") || "
        + "  $1.startsWith(\"com/talnolio/jrebelbase/\") || "
        + " $1.startsWith(\"org/zeroturnaround/jrebel/\") || "
        + "  $1.startsWith(\"com/talnolio/reload/\"))) {"
        + (definingLoaderExist ? "  java.net.URL result = definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1);"
            : "  java.net.URL result = super.getResource($1);")
            + "  if (result != null)" + "    return result;" + "}");

    CtMethod getResourceAsStream = ctClass.getDeclaredMethod("getResourceAsStream");
    // Uses the same five prefixes as getResource, so a change to one list should be made to both.
    getResourceAsStream.insertBefore("if ($1 != null && ( "
        + " $1.startsWith(\"com/talnolio/javarebel/\") || "
        + "  $1.startsWith(\"org/zeroturnaround/javarebel/\") || "
        + "  $1.startsWith(\"com/talnolio/jrebelbase/\") || "
        + " $1.startsWith(\"org/zeroturnaround/jrebel/\") || "
        + "  $1.startsWith(\"com/talnolio/reload/\"))) {"
        + (definingLoaderExist ? "  java.io.InputStream result = definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1);"
            : "  java.io.InputStream result = super.getResourceAsStream(name);")
            + "  if (result != null)" + "    return result;" + "}");

    // Synchronize package definition on the condition field.
    try {
      // When the loader class has no such method, NotFoundException is thrown and this step is
      // skipped.
      CtMethod performLoadClassChecked = ctClass.getDeclaredMethod("performLoadClassChecked");
      performLoadClassChecked.instrument(new ExprEditor() {
        public void edit(MethodCall c) throws CannotCompileException {
          String classname = c.getClassName();
          String methodname = c.getMethodName();

          if ("definePackageIfNecessary".equals(methodname) && "org.jboss.modules.ClassLoader".equals(classname)) {
            // $proceed($$) runs the original call with its own arguments and $_ takes its result,
            // so only the locking is added.
            c.replace("{ synchronized(condition) { $_ = $proceed($$); } }");
          }
        }
      });
    }
    catch (NotFoundException ignored) {
    }
  }
}

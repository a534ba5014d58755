/*
 * Adds diagnostic logging, mostly gated by the RESOURCE_CREATED monitor, to a JBoss 5 zip entry
 * context class. It adds a created field holding a constructor-time stack trace. It logs and wraps
 * calls inside openStream and createZipSource, and logs the arguments and results of
 * createZipSource and findEntry. initRootAndPath is logged on every call.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ZipEntryContextCBP for JBoss 5
 */
public class ZipEntryContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The field is final and has no initializer, so constructors must assign it.
    ctClass.addField(CtField.make("public final Exception created;", ctClass));

    // Only constructors that call super get the assignment. A constructor delegating through
    // this(...) reaches one of those, so each instance assigns the final field exactly once.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("created = new Exception();");
      }
    }

    // When the monitor is active, this also sets zipSource to null before the original body of
    // openStream runs, besides logging the context, its zip source, filePath and root.
    ctClass.getDeclaredMethod("openStream").insertBefore("if (MonitorUtil.isActive(\"RESOURCE_CREATED\")) {" +
        "  LoggerFactory.getInstance().info(\"openStream test : \" + MiscUtil.identityToString($0) + \" \" + MiscUtil.identityToString(zipSource) + " +
        "    \" \" + filePath + \" \" + MiscUtil.identityToString(getRoot()) + \" This created at:\", created);" +
        "  zipSource = null;" +
        "}");

    // The editor visits every method call in the body of openStream and matches by name only. Each
    // call named equals, on any type, is replaced by the same call ($proceed($$)) followed by a
    // log of receiver, argument and boolean result.
    ctClass.getDeclaredMethod("openStream").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
            if ("equals".equals(m.getMethodName())) {
              m.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))"
                  + "    LoggerFactory.getInstance().info(\""
                  + m.getMethodName()
                  + " test : \" + MiscUtil.identityToString($0) + \" vs \" + MiscUtil.identityToString($1) + \" -> \"+ $_);"
                  + "}");
            }
      }
    });
    // Calls named exists or getName inside createZipSource are rewritten the same way: the
    // original call runs, then its result is logged under the method's name.
    ctClass.getDeclaredMethod("createZipSource").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
            if ("exists".equals(m.getMethodName()) || "getName".equals(m.getMethodName())) {
              m.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))"
                  + "    LoggerFactory.getInstance().info(\""
                  + m.getMethodName()
                  + " test : \" + $_);"
                  + "}");
            }
      }
    });

    // The entry log shows the first argument. The exit log below repeats it with the identity of
    // the returned value $_.
    ctClass.getDeclaredMethod("createZipSource").insertBefore("if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
        "  LoggerFactory.getInstance().info(\"createZipSource rootPath : \" + $1);");
    ctClass.getDeclaredMethod("createZipSource").insertAfter("if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
        "  LoggerFactory.getInstance().info(\"createZipSource rootPath : \" + $1 + \" \"+MiscUtil.identityToString($_) );");

    // Logs the second argument on entry. On return it logs it again with a new RuntimeException,
    // whose stack trace shows the calling path.
    ctClass.getDeclaredMethod("findEntry").insertBefore("if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
        "  LoggerFactory.getInstance().info(\"createZipSource relative : \" + $2);");
    ctClass.getDeclaredMethod("findEntry").insertAfter("if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
        "  LoggerFactory.getInstance().info(\"createZipSource relative : \" + $2 + \" at\", new RuntimeException());");


    // Unlike the other insertions this has no monitor check, so it logs the receiver, the result
    // and the first argument on every call.
    ctClass.getDeclaredMethod("initRootAndPath").insertAfter("LoggerFactory.getInstance().info(\"initRootAndPath : \" + MiscUtil.identityToString($0) + \" got \" + $_ + \" from \" + $1);");
  }

}

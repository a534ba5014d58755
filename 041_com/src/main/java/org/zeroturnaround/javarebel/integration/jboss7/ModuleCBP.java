/*
 * Patches a module loader class so that names under a fixed list of package prefixes resolve to
 * one shared package path, and so that classes it defines are passed on for monitoring. Both path
 * methods get the same prefix test at their start. A matching input returns early and never
 * reaches the original lookup. The module loading method keeps its own logic, but each
 * two-argument defineClass call in it is followed by a monitoring call.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {

    // Imported so that source compiled into the patched class can name types of that package by
    // simple name.
    cp.importPackage("org.zeroturnaround.javarebel");

    // pathOfClass receives a dotted class name, so dots become slashes before the prefix test. For
    // example, "com.talnolio.jrebel.Foo" becomes "com/talnolio/jrebel/Foo" and yields
    // "org/zeroturnaround/javarebel". Names that match no prefix fall through to the original
    // body.
    CtMethod pathOfCl = cc.getDeclaredMethod("pathOfClass");
    pathOfCl.insertBefore("" +
        "{" +
        "  String s = $1.replace('.', '/');" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
        "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " +
        "     || s.startsWith(\"com/talnolio/xrebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");

    CtMethod pathOf = cc.getDeclaredMethod("pathOf");
    // This uses the same prefix list as above, but pathOf already receives a slash-separated path,
    // so its argument is tested unchanged. A dotted name passed here would match none of the
    // prefixes and fall through to the original body.
    pathOf.insertBefore("" +
        "{" +
        "  String s = $1;" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
        "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " +
        "     || s.startsWith(\"com/talnolio/xrebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");

    CtMethod loadModuleClass = cc.getDeclaredMethod("loadModuleClass");
    // Only call sites inside loadModuleClass are rewritten; the rest of the class keeps its
    // bytecode.
    loadModuleClass.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("defineClass")) {
              // The empty default never equals the expected signature, so a call whose target
              // cannot be resolved is left as it was.
              String description = "";
              try {
                description = m.getMethod().getSignature();
              }
              catch (NotFoundException e) {
                // ignore
              }
              // Other defineClass overloads, such as ones that take offsets or a protection
              // domain, are not touched.
              if (description.equals("(Ljava/lang/String;[B)Ljava/lang/Class;")) {
                // $_ takes the defined class, so the caller still gets the original result.
                // Monitoring runs only after the define succeeds, and it uses the patched class's
                // own moduleClassPath field.
                m.replace("{" +
                    "  $_ = defineClass($1, $2);" +
                    "  org.zeroturnaround.javarebel.integration.ResourceUtils.monitorClass(moduleClassPath, $1);" +
                    "}");
              }
            }
          }
        }
    );
  }
}

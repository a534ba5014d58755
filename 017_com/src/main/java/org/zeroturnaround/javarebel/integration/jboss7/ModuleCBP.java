package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // map all of JRebel's own packages to the single org/zeroturnaround/javarebel path
    CtMethod m = cc.getDeclaredMethod("pathOfClass");
    // pathOfClass gets a dotted class name, so dots become slashes before matching. For example,
    // "com.talnolio.jrebel.Foo" becomes "com/talnolio/jrebel/Foo" and maps to
    // "org/zeroturnaround/javarebel". Prefixes match without a trailing slash, and names with no
    // match fall through to the original body.
    m.insertBefore("{" +
      "  String s = $1.replace('.', '/');" +
      "  if (s.startsWith(\"com/talnolio/javarebel\")" +
      "       || s.startsWith(\"org/zeroturnaround/javarebel\") " + 
      "       || s.startsWith(\"com/talnolio/jrebel\")" +
      "       || s.startsWith(\"org/zeroturnaround/jrebel\") " + 
      "       || s.startsWith(\"com/talnolio/xrebel\") " + 
      "       || s.startsWith(\"com/talnolio/liverebel\")" +
      "       || s.startsWith(\"org/zeroturnaround/liverebel\")) {" +
      "    return \"org/zeroturnaround/javarebel\";" +
      "  }" +
      "}");

    m = cc.getDeclaredMethod("pathOf");
    // pathOf already receives a slash path, so it is not converted. Keep this prefix list
    // identical to the one above.
    m.insertBefore("{" +
        "  String s = $1;" +
        "  if (s.startsWith(\"com/talnolio/javarebel\")" +
        "       || s.startsWith(\"org/zeroturnaround/javarebel\") " + 
        "       || s.startsWith(\"com/talnolio/jrebel\")" +
        "       || s.startsWith(\"org/zeroturnaround/jrebel\") " + 
        "       || s.startsWith(\"com/talnolio/xrebel\") " + 
        "       || s.startsWith(\"com/talnolio/liverebel\")" +
        "       || s.startsWith(\"org/zeroturnaround/liverebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");
    
    // classes with "$$" in their name are first looked up locally, before the fallback loader is used
    CtMethod loadMethod = cc.getDeclaredMethod("loadModuleClass");
    loadMethod.instrument(new ExprEditor() {
      // Only the first read of fallbackLoader is rewritten; later reads keep their original
      // behaviour.
      boolean found = false;
      public void edit(FieldAccess f) throws CannotCompileException {
        if (!found && "fallbackLoader".equals(f.getFieldName()) && f.isReader()) {
          found = true;
          // The snippet names className, resolve and moduleClassLoader directly, so they must
          // resolve inside loadModuleClass. A null local result falls through to the original
          // field read.
          f.replace(
              "if (className.indexOf(\"$$\") != -1) {" +
                "  Class c = moduleClassLoader.getLocalLoader().loadClassLocal(className, resolve);" +
                "  if (c != null)" +
                "    return c;" +
                "}" +
                "$_ = $proceed();");
        }
      }
    });
  }
}

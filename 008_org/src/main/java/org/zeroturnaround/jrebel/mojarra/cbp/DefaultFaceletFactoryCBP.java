/*
 * Adjusts the facelet factory so cached facelets are checked against their source and carry the
 * path they were requested by. Every constructor clamps refreshPeriod after it finishes.
 * needsToBeRefreshed, where present, compares the source's last-modified time with the facelet's
 * creation time. getFacelet(String) stamps the requested path onto facelets that have none, which
 * the facelet-side changes then use to resolve relative includes. An added setCompiler lets
 * callers replace the factory's compiler.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrDefaultFacelet;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultFaceletFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.support");

    implementJrFaceletFactory(cp, ctClass);

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Runs after each constructor body. Example: 5000 becomes 1000, -1 becomes 1000, and values
      // from 0 to 1000 stay as set.
      String body = "{  if (this.refreshPeriod > 1000 || this.refreshPeriod < 0)" +
              "     this.refreshPeriod = 1000;" +
              "}";
      constructor.insertAfter(body);
    }

    // Replace the refresh check with URLResource-based logic where the method exists
    try {
      CtClass[] params = cp.get(new String[]{"com.sun.faces.facelets.impl.DefaultFacelet"});

      // Example: a facelet created at time 100 whose source reports 150 is stale. A reported 0
      // also counts as stale. When refreshPeriod is -1 the method always answers false.
      ctClass.getDeclaredMethod("needsToBeRefreshed", params).setBody("{"
              + "  if (this.refreshPeriod != -1) {"
              + "    long atl = new URLResource($1.getSource()).lastModified();"
              + "    return atl == 0 || atl > $1.getCreateTime();"
              + "  }"
              + "  return false;"
              + "}");
    } catch (NotFoundException e) {
      // test if method exists, if not, no need to patch it
    }

    // Try to store information about original path in the facelet instance
    String[] params = new String[]{String.class.getName()};
    CtMethod ctm = ctClass.getDeclaredMethod("getFacelet", cp.get(params));
    StringBuilder body = new StringBuilder();
    body.append("{");
    // $_ is the facelet getFacelet returns and $1 the requested path; only the first path is kept,
    // so a cached facelet returned for another path keeps its original one.
    body.append("  if ($_ instanceof ").append(JrDefaultFacelet.class.getName()).append(") {");
    body.append("    ").append(JrDefaultFacelet.class.getName()).append(" df = (").append(JrDefaultFacelet.class.getName()).append(") $_;");
    body.append("    if (df.getOriginalPath() == null) {");
    body.append("      df.setOriginalPath($1);");
    body.append("    } ");
    body.append("  }");
    body.append("}");

    ctm.insertAfter(body.toString());
  }

  private void implementJrFaceletFactory(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrFaceletFactory.class.getName()));

    // The argument is cast to the Mojarra Compiler type, so passing any other object throws
    // ClassCastException.
    ctClass.addMethod(CtNewMethod.make(
            "public void setCompiler(Object compiler) {"
                    + "  this.compiler = (com.sun.faces.facelets.compiler.Compiler) compiler;"
                    + "}", ctClass));
  }
}

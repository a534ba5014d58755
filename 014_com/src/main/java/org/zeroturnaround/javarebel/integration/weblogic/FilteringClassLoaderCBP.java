/*
 * Hooks a filtering class loader into class reloading. It adds ClassResourceSource with stub
 * methods and registers each instance with the integration. It also lets findClass return already
 * loaded or reloadable classes first, and logs the filter list passed to makePatterns while adding
 * companion patterns to it.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass c) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    c.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] cs = c.getConstructors();
    for (int i = 0; i < cs.length; ++i) {
      // Constructors that delegate to this(...) are skipped, so each instance registers once,
      // after the super-calling constructor finishes.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    CtMethod m = c.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    StringBuffer src = new StringBuffer();
    // Holding the loader's lock keeps the loaded check and the reloadable lookup together.
    // Checking findLoadedClass first avoids defining a class twice. When both give null, the
    // original findClass body runs.
    src.append("{ synchronized ($0) {");
    src.append("    Class result =");
    src.append("      findLoadedClass($1);");
    src.append("    if (result != null)");
    src.append("      return result;");
    src.append("    result = ");
    src.append("      IntegrationFactory.getInstance().findReloadableClass($0, $1);");
    src.append("    if (result != null)");
    src.append("      return result;");
    src.append("}}");
    m.insertBefore(src.toString());


    //Adding empty implementation of resource loading interface
    CtMethod cm = CtNewMethod.make("" +
      "public Resource getClassResource(String className) {" +
      "  return null;" +
      "}", c);
    c.addMethod(cm);
    
    cm = CtNewMethod.make("" +
        "public Resource getLocalResource(String name) {" +
        "  return null;" +
        "}", c);
    c.addMethod(cm);
  
    cm = CtNewMethod.make("" +
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}", c);
    c.addMethod(cm);      

    CtMethod method = c.getDeclaredMethod("makePatterns");
    src = new StringBuffer();

    // A null or empty list skips everything. Copying into a new ArrayList before adding leaves the
    // caller's list unmodified. For example, ["com.sun.faces.*"] fails the first check and gains
    // "org.zeroturnaround.jrebel.mojarra.*" from the second. A list holding both forms gets both
    // additions.
    src.append("if ($1 != null && !$1.isEmpty()) {");
    src.append("  StringBuffer sb = new StringBuffer(\"Making \" + $1.size() + \" class loader filters for a FilteringClassLoader:\");");
    src.append("  for (Iterator it = $1.iterator();it.hasNext();) {");
    src.append("    sb.append(\" \");");
    src.append("    sb.append(it.next());");
    src.append("  }");
    src.append("  LoggerFactory.getLogger(\"WebLogic\").info(sb.toString());");
    src.append("  if($1.contains(\"com.sun.faces.\")) {");
    src.append("    $1 = new ArrayList($1);");
    src.append("    $1.add(\"org.zeroturnaround.jrebel.mojarra.\");");
    src.append("  }");
    src.append("  if ($1.contains(\"com.sun.faces.*\")) {");
    src.append("    $1 = new ArrayList($1);");
    src.append("    $1.add(\"org.zeroturnaround.jrebel.mojarra.*\");");
    src.append("  }");
    src.append("}");

    method.insertBefore(src.toString());
  }

}

/*
 * Patches a class-loading class in three places: pathOfClass, pathOf and loadModuleClass. Names
 * under the listed agent package prefixes map to the single path "org/zeroturnaround/javarebel".
 * Class bytes fetched by getClassReader calls inside loadModuleClass are passed through the
 * loader's declared ClassFileTransformers, with the agent transformer appended last.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // pathOfClass receives a dotted name, so it is converted to slashes first and matched against
    // the same prefixes as pathOf. For example, "com.talnolio.jrebel.X" becomes
    // "com/talnolio/jrebel/X" and returns "org/zeroturnaround/javarebel". Names that do not
    // match run the original body.
    cc.getDeclaredMethod("pathOfClass").insertBefore(
        "{" +
        "  String s = $1.replace('.', '/');" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
        "      || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " + 
        "     || s.startsWith(\"com/talnolio/liverebel\") || s.startsWith(\"org/zeroturnaround/liverebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");
    
    // pathOf already receives a slashed path, so no conversion is needed. It checks the same six
    // prefixes and returns the same constant; any other path runs the original body.
    cc.getDeclaredMethod("pathOf").insertBefore(
        "{" +
        "  String s = $1;" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
        "      || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " + 
        "     || s.startsWith(\"com/talnolio/liverebel\") || s.startsWith(\"org/zeroturnaround/liverebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");

    // ExprEditor visits each method call inside loadModuleClass. Only calls named getClassReader
    // on classes whose names start with org.jboss.modules are replaced; all other calls stay as
    // compiled.
    cc.getDeclaredMethod("loadModuleClass").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if("getClassReader".equals(methodName)) {
          if(m.getClassName().startsWith("org.jboss.modules")) {
            // Appends one "null;" statement for each character of the call's signature, so a
            // 40-character signature yields 40 statements inserted before the branch.
            String padding = "";
            for(int i = 0; i < m.getSignature().length(); i++) {
              padding += "  null;";
            }
            // cfs copies the declared transformers and adds getJavaRebelTransformer last; with two
            // declared transformers it has length 3. Identifiers starting with "sun.", "com.sun"
            // or "org.jboss.modules." run the original call and then
            // RuntimePluginChain.deactivate(). For a "javax." name with no reader, the lookup is
            // retried without the first six characters, so "javax/servlet/Foo" becomes
            // "servlet/Foo". When no reader is found, the original call's bytes are transformed,
            // or returned unchanged for non-javax names. When a reader exists, its bytes pass
            // through transformClass and are reread from the ClassWriter.
            m.replace(
              "(" +
              "ClassFileTransformer tfs[] = $1.getDeclaredTransformers(), cfs[] = new ClassFileTransformer[tfs.length + 1];" +
              "System.arraycopy(tfs, 0, cfs, 0, tfs.length);" +
              "cfs[cfs.length - 1] = JavaRebelBootstrap.getJavaRebelTransformer();" +
              padding +
              "if($1.getIdentifier().getName().startsWith(\"sun.\") || $1.getIdentifier().getName().startsWith(\"com.sun\") || $1.getIdentifier().getName().startsWith(\"org.jboss.modules.\")) {" +
              "  $_ = $proceed($$);" +
              "  RuntimePluginChain.deactivate();" +
              "} else {" +
              "  ClassReader cr = $1.getClassReader($2, $3, $4);" +
              "  String className = $2.replace('/', '.');" +
              "  if(cr == null && className.startsWith(\"javax.\")) {" +
              "    cr = $1.getClassReader($2.substring(6), $3, $4);" +
              "    if(cr == null) {" +
              "      $_ = $proceed($$);" +
              "      if($_ != null) {" +
              "        ClassWriter cw = new ClassWriter($_, ClassWriter.COMPUTE_MAXS);" +
              "        JavaParser.transformClass(className, $_, cw, cfs, 0, 0, 0);" +
              "        $_ = cw.toByteArray();" +
              "      }" +
              "    } else {" +
              "      ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);" +
              "      $_ = cw.toByteArray();" +
              "      JavaParser.transformClass(className, $_, cw, cfs, 0, 0, 0);" +
              "      $_ = cw.toByteArray();" +
              "    }" +
              "  } else {" +
              "    if(cr != null) {" +
              "      ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);" +
              "      $_ = cw.toByteArray();" +
              "      JavaParser.transformClass(className, $_, cw, cfs, 0, 0, 0);" +
              "      $_ = cw.toByteArray();" +
              "    } else {" +
              "      $_ = $proceed($$);" +
              "    }" +
              "  }" +
              "}" +
              ")");
          }
        }
      }
    });
  }
}

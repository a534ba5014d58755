/*
 * Makes each facelet remember the absolute path it was loaded from and resolves relative paths
 * against it. A new __originalPath field with getter and setter is added first, because the later
 * snippets call them. Calls to resolveURL inside getRelativePath receive a path computed from that
 * field. A new include overload with a leading String path stamps the path onto the facelet it
 * includes. The existing String-path include redirects relative or absolute paths to that
 * overload.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.FaceletUtil;
import com.sun.faces.facelets.impl.JrDefaultFacelet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultFaceletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    implementJrDefaultFacelet(cp, ctClass);
    patchGetRelativePathMethod(ctClass);
    instrumentIncludeMethod(cp, ctClass);

  }

  private void implementJrDefaultFacelet(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrDefaultFacelet.class.getName()));
    ctClass.addField(new CtField(cp.get("java.lang.String"), "__originalPath", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public String getOriginalPath() {"
                    + "  return this.__originalPath;"
                    + "}", ctClass));
    // The setter logs only when the logger is enabled, then overwrites the field; a later call
    // replaces any earlier path.
    ctClass.addMethod(CtNewMethod.make(
            "public void setOriginalPath(String path) {"
                    + "  Logger log = LoggerFactory.getInstance().productPrefix(\"Mojarra\");"
                    + "  if (log.isEnabled())"
                    + "    log.log(\"Set original path to '\" + path + \"' for facelet \" + this);"
                    + "  this.__originalPath = path;"
                    + "}", ctClass));

  }

  private void patchGetRelativePathMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("getRelativePath").instrument(new ExprEditor() {
      public void edit(MethodCall m)
              throws CannotCompileException {
        // $1 and $2 are the original resolveURL arguments; only the second is swapped for the path
        // FaceletUtil.getFaceletPath derives from it and __originalPath, and $_ keeps the call's
        // result.
        if ("resolveURL".equals(m.getMethodName())) {
          // Resolve the path relative to the facelet's original path
          String body = "{"
                  + "  String path = $2;"
                  + "  String originalPath = this.__originalPath;"
                  + "  String newPath = " + FaceletUtil.class.getName() + ".getFaceletPath($1, path, originalPath);"
                  + "  $_ = $proceed($1, newPath);"
                  + "}";
          m.replace(body);
        }
      }
    });
  }

  private void instrumentIncludeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String[] params1 = {"com.sun.faces.facelets.impl.DefaultFaceletContext", "javax.faces.component.UIComponent", "java.net.URL"};
    CtMethod include1 = ctClass.getDeclaredMethod("include", cp.get(params1));
    // Copies include(DefaultFaceletContext, UIComponent, URL) and prepends a String parameter,
    // giving include(String, DefaultFaceletContext, UIComponent, URL); after the insertion $1 is
    // that new String, saved into the local path.
    CtMethod copyMethod = CtNewMethod.copy(include1, "include", ctClass, null);
    copyMethod.insertParameter(cp.get(String.class.getName()));
    copyMethod.addLocalVariable("path", cp.get("java.lang.String"));
    copyMethod.insertBefore("path = $1;");

    copyMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("include".equals(m.getMethodName())) {
          // Before each include call in the copy, an absolute path ("/..." form) is set as the
          // original path of the call's target; relative or null paths leave it untouched, and the
          // call then proceeds with its own arguments.
          String body = "{"
                  + "  if (path != null && path.startsWith(\"/\"))"
                  + "    $0.setOriginalPath(path);"
                  + "  $_ = $proceed($$);"
                  + "}";
          m.replace(body);
        }
      }
    });
    ctClass.addMethod(copyMethod);

    String[] params2 = {"com.sun.faces.facelets.impl.DefaultFaceletContext", "javax.faces.component.UIComponent", "java.lang.String"};
    CtMethod include2 = ctClass.getDeclaredMethod("include", cp.get(params2));
    // relativePath captures the third parameter at entry so the replacement code can read it at
    // each include call site.
    include2.addLocalVariable("relativePath", cp.get("java.lang.String"));
    include2.insertBefore("relativePath = $3;");
    include2.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("include")) {
          // Example: with __originalPath "/pages/a.xhtml" and relativePath "b.xhtml", the call
          // goes to the new overload with "/pages/a.xhtml/../b.xhtml" in front of the original
          // arguments. An absolute relativePath is passed to the overload unchanged. Every other
          // case runs the original call.
          String body = "if (this.__originalPath != null"
                  + "     && this.__originalPath.startsWith(\"/\")"
                  + "    && !relativePath.startsWith(\"/\")) {"
                  + "  include(this.__originalPath + \"/../\" + relativePath, $$);"
                  + "} else if (relativePath.startsWith(\"/\")) {"
                  + "  include(relativePath, $$);"
                  + "} else {"
                  + "  $proceed($$);"
                  + "}";
          m.replace(body);
        }
      }
    });
  }

}

/*
 * Rewrites an isolated application class loader's bytecode so that its permission building and its
 * class and resource lookup work with a dev app server loader that may be absent. process first
 * makes sure a one-argument buildPermissionsToReadAppFiles(File) exists. It then changes
 * createAppPermissions to pass true as the boolean argument, and makes loadClass go straight to
 * the superclass while the devAppServerClassLoader field is null. Finally it adds a getResource
 * that consults that field. The generated source names File, URL and PermissionCollection
 * unqualified, so the package imports must be registered before any method is compiled.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IsolatedAppClassLoaderCBP extends JavassistClassBytecodeProcessor {

  static Class fileClass;
  static Class servletContextHelperClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.security");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // Ensure buildPermissionsToReadAppFiles(File) exists, delegating to buildPermissionsToAccessAppFiles
    try {
      // getDeclaredMethod throws NotFoundException when the method is absent, which is the only
      // path that adds the wrapper; an existing method is left untouched.
      ctClass.getDeclaredMethod("buildPermissionsToReadAppFiles");
    } catch (NotFoundException e) {
      try {
        // Some version of appengine sdk doesn't have boolean appContextRoot argument
        ctClass.getDeclaredMethod("buildPermissionsToAccessAppFiles", cp.get(new String[]{((fileClass != null) ? fileClass : (fileClass = IsolatedAppClassLoaderCBP.classForName("java.io.File"))).getName(), boolean.class.getName()}));
        // The (File, boolean) form exists, so the wrapper passes false for the boolean argument.
        ctClass.addMethod(CtNewMethod.make("private static PermissionCollection buildPermissionsToReadAppFiles(File contextRoot) {  return buildPermissionsToAccessAppFiles(contextRoot, false);}", ctClass));
      } catch (NotFoundException ex2) {
        // Neither lookup matched, so the wrapper calls the one-argument form directly.
        ctClass.addMethod(CtNewMethod.make("private static PermissionCollection buildPermissionsToReadAppFiles(File contextRoot) {  return buildPermissionsToAccessAppFiles(contextRoot);}", ctClass));
      }
    }

    ctClass.getDeclaredMethod("createAppPermissions").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("buildPermissionsToAccessAppFiles".equals(m.getMethodName())) {
          // Every call to buildPermissionsToAccessAppFiles inside createAppPermissions is swapped
          // for one taking contextRoot and true, whatever arguments it originally had.
          m.replace("{  $_ = $proceed(contextRoot, true); }");
        }
      }
    });

    // $$ forwards the original arguments, so with no dev app server loader the rest of the body is
    // skipped.
    ctClass.getDeclaredMethod("loadClass").insertBefore("{  if (devAppServerClassLoader == null)    return super.loadClass($$);}");

    try {
      ctClass.getDeclaredMethod("getResource");
    } catch (NotFoundException e) {
      // Added only when the class declares no getResource of its own; the parent lookup wins, and
      // the dev loader is asked only after a null result.
      ctClass.addMethod(CtNewMethod.make(
      "public URL getResource(String name) { "
      + "URL u = super.getResource(name); "
      + "if (u == null && devAppServerClassLoader != null) {   u = devAppServerClassLoader.getResource(name); } "
          + "return u;}", ctClass));
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an unchecked error with the original as its cause, so it
      // can sit inside the lazy caching expressions.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}

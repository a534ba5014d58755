/*
 * Rewrites a class loader at load time with Javassist. Inside createAppPermissions, each creation
 * of a java.security.Permissions object is replaced. The replacement still builds the object,
 * registers the loader with the integration through a RestrictedClassResourceSource, and adds read
 * permissions for every directory returned by getRebelURLs before handing the object back. The
 * loader's loadClass is also changed to go straight to the superclass while the
 * devAppServerClassLoader field is null.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IsolatedAppClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl1, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Permissions, URL,
    // File, Integration and LoggerFactory; without them Javassist could not compile those strings.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.security");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtMethod caapMethod = ctClass.getDeclaredMethod("createAppPermissions");
    caapMethod.instrument(
        new ExprEditor() {
          @Override
		public void edit(NewExpr e) throws CannotCompileException {
            // Only Permissions constructions are replaced; every other new expression in the
            // method is left as it was.
            if("java.security.Permissions".equals(e.getClassName())) {
              String code = "{" +
                " Permissions permissions = $proceed($$);" +
                " Integration integration = IntegrationFactory.getInstance();" +
                " integration.registerClassLoader(this, new RestrictedClassResourceSource(this));" +
                " Logger log = LoggerFactory.getInstance();" +
                " try {" +
                "   URL[] urls = integration.getRebelURLs(this, false);" +
                "   if (urls != null) {" +
                "      for (int i = 0; i < urls.length; i++) {" +
                "         URL url = urls[i];" +
                "         File dir = org.zeroturnaround.javarebel.support.ResourceUtils.getFile(url);" +
                "         if (log.isEnabled())" +
                "             log.log(\"GAE: Adding read permissions for '\" + dir + \"'\");" +
                "         addAllPermissions(buildPermissionsToReadAppFiles(dir), permissions);" +
                "      }" +
                "   }" +
                " } catch(Throwable t) {" +
                "   log.errorEcho(t);" +
                " }" +
                " $_ = permissions;" +
                "}";
              // $proceed($$) performs the original construction and $_ sets the expression's
              // result, so a failure while adding permissions is only logged and the permissions
              // object is still returned.
              e.replace(code);
            }
          }
        }
    );
    CtMethod loadClassMethod = ctClass.getDeclaredMethod("loadClass");
    String code = "{" +
        "  if (devAppServerClassLoader == null) return super.loadClass($$);" +
        "}";
    // The check runs before the original body; when the field is null, the superclass result is
    // returned with the same arguments and the original body is skipped.
    loadClassMethod.insertBefore(code);
  }
}

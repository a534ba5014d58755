/*
 * Patches an isolated app class loader in three steps. First it ensures a static
 * buildPermissionsToReadAppFiles(File) exists and rewrites createAppPermissions to grant read
 * access to extra locations. Then loadClass defers to the superclass while devAppServerClassLoader
 * is null. Finally a getResource is added, if absent, that falls back to that loader.
 */
package org.zeroturnaround.javarebel.integration.gae;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IsolatedAppClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("GAE");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {

    // The injected source uses short names such as Permissions, URL, File and RebelSource, so
    // these imports must be set before anything below is compiled.
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.security");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    instrumentPermissionMethods(pool, clazz);
    instrumentLoadClassMethod(clazz);
    addGetResourceMethod(clazz);
  }

  private void instrumentPermissionMethods(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {

    // An existing buildPermissionsToReadAppFiles is used as is. Otherwise a bridge with that name
    // is added, calling the (File, boolean) builder with false, or failing that the (File)
    // builder.
    try {
      clazz.getDeclaredMethod("buildPermissionsToReadAppFiles");
    } catch (NotFoundException e) {
      try {
        clazz.getDeclaredMethod("buildPermissionsToAccessAppFiles", pool.get(new String[] {
          File.class.getName(), boolean.class.getName()
        }));
        clazz.addMethod(
          CtNewMethod.make(
            "private static PermissionCollection buildPermissionsToReadAppFiles(File contextRoot) {"
          + "  return buildPermissionsToAccessAppFiles(contextRoot, false);"
          + "}", clazz
          )
        );
      } catch (NotFoundException e1) {
        try {
          clazz.getDeclaredMethod("buildPermissionsToAccessAppFiles", pool.get(new String[] {
            File.class.getName()
          }));

          clazz.addMethod(
              CtNewMethod.make(
                "private static PermissionCollection buildPermissionsToReadAppFiles(File contextRoot) {"
                + "  return buildPermissionsToAccessAppFiles(contextRoot);"
                + "}", clazz
              )
          );
        } catch (NotFoundException e2) {
          // Returning here also skips the createAppPermissions rewrite, whose injected code calls
          // buildPermissionsToReadAppFiles.
          log.info("Skipping instrumentation of permission methods in IsolatedAppClassLoader - probably GAE version 1.9.73 or newer.");
          return;
        }
      }
    }

    // Adds read permissions for the class path and web locations from rebel.xml and for the JRebel jar.
    CtMethod method = clazz.getDeclaredMethod("createAppPermissions");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Each new java.security.Permissions is replaced by code that builds it via $proceed and
        // hands back the same object through $_ with extra entries.
        if ("java.security.Permissions".equals(e.getClassName())) {
          // This loader is registered with a RestrictedClassResourceSource. Read permissions are
          // then added for each configured class path dir and each web URL, after registering the
          // servlet context if one is found. Next comes the jar holding the logger class, then the
          // Cloneable.class resource. Each of the first three lookups has its own try, so a
          // failure is logged and the next one still runs.
          e.replace(
                "{"
              + "  Permissions permissions = $proceed($$);"
              + "  Integration integration = IntegrationFactory.getInstance();"
              + "  integration.registerClassLoader(this, new RestrictedClassResourceSource(this));"
              + "  Logger log = LoggerFactory.getInstance();"
              + "  try {"
              + "    RebelSource[] sources = integration.getRebelSources(this);"
              + "    if (sources != null) {"
              + "      for (int i = 0; i < sources.length; i++) {"
              + "        RebelSource source = sources[i];"
              + "        File dir = source.getDir();"
              + "        if (log.isEnabled())"
              + "          log.log(\"GAE: Adding read permissions for class path location '\" + dir + \"'\");"
              + "        addAllPermissions(buildPermissionsToReadAppFiles(dir), permissions);"
              + "      }"
              + "    }"
              + "  } catch (Throwable t) {"
              + "    log.errorEcho(t);"
              + "  }"
              + "  Logger log = LoggerFactory.getInstance();"
              + "  try {"
              + "    ServletIntegration si = ServletIntegrationFactory.getInstance();"
              + "    RebelServletContext sc = " + ServletContextHelper.class.getName() + ".get();"
              + "    if (sc != null) {"
              + "      si.registerServletContext(sc);"
              + "    }"
              + "    URL[] urls = si.getRebelURLs(sc);"
              + "    if (urls != null) {"
              + "      for (int i = 0; i < urls.length; i++) {"
              + "        URL url = urls[i];"
              + "        File dir = org.zeroturnaround.javarebel.support.ResourceUtils.getFile(url);"
              + "        if (log.isEnabled())"
              + "          log.log(\"GAE: Adding read permissions for web location '\" + dir + \"'\");"
              + "        addAllPermissions(buildPermissionsToReadAppFiles(dir), permissions);"
              + "      }"
              + "    }"
              + "  } catch (Throwable t) {"
              + "    log.errorEcho(t);"
              + "  }"
              + "  Logger log = LoggerFactory.getInstance();"
              + "  try {"
              + "    URL u = ClassLoader.getSystemClassLoader().getResource(log.getClass().getName().replace('.', '/') + \".class\");"
              + "    u = org.zeroturnaround.javarebel.support.ResourceUtils.extractJarFileURL(u);"
              + "    File f = org.zeroturnaround.javarebel.support.ResourceUtils.getFile(u);"
              + "    if (log.isEnabled())"
              + "      log.log(\"GAE: Adding read permissions for rebel jar '\" + f + \"'\");"
              + "    permissions.add(new FilePermission(f.getAbsolutePath(), \"read\"));"
              + "  } catch (Throwable t) {"
              + "    log.errorEcho(t);"
              + "  }"
              + "  permissions.add(getReadPermission(Object.class.getResource(\"/java/lang/Cloneable.class\")));"
              + "  $_ = permissions;"
              + "}");
        }
      }
    });
  }

  private void instrumentLoadClassMethod(CtClass clazz) throws CannotCompileException, NotFoundException {
    // While devAppServerClassLoader is null, the superclass loads the class with the same
    // arguments. getDeclaredMethod picks only one declared loadClass to change.
    clazz.getDeclaredMethod("loadClass").insertBefore(
        "{"
        + "  if (devAppServerClassLoader == null)"
        + "    return super.loadClass($$);"
        + "}");
  }

  private void addGetResourceMethod(CtClass clazz) throws CannotCompileException {
    try {
      // An existing getResource is kept. The added one asks the superclass first and only asks
      // devAppServerClassLoader if that returns null.
      clazz.getDeclaredMethod("getResource");
    } catch (NotFoundException e) {
      clazz.addMethod(CtNewMethod.make(
            "public URL getResource(String name) {"
            + " URL u = super.getResource(name);"
            + " if (u == null && devAppServerClassLoader != null) { "
            + "  u = devAppServerClassLoader.getResource(name);"
            + " }"
            + " return u;"
            + "}", clazz));
    }
  }
}

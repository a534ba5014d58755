/*
 * Patches a JBoss class loader domain class in two places. In findLoader, any getResourceLocally
 * call that returns null for a name containing "$$" is retried by asking ConfigurationFactory for
 * the class resource of the part before the last "$$", in dotted form. When the class declares
 * globalResourcesCache, constructors that call super overwrite that field with a NopMap after
 * their body.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.NopMap;

/**
 * Retargeting getResource calls for $$ inner-classes on JBoss 5.
 * 
 */
public class BaseClassLoaderDomainCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.jboss.classloader.plugins");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");

    // The exact parameter list (BaseClassLoader, String, boolean, boolean) is required; if that
    // overload is missing, NotFoundException propagates out of process.
    CtMethod method = ctClass.getDeclaredMethod("findLoader",
                                                pool.get(new String[] {
                                                  "org.jboss.classloader.spi.base.BaseClassLoader",
                                                  String.class.getName(),
                                                  boolean.class.getName(),
                                                  boolean.class.getName(),
                                                }));
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResourceLocally".equals(m.getMethodName())) {
          // Within the replacement, $1 is the requested name and $0 is the loader the call
          // targets. A non-null original result is kept. For example, "com/x/Foo$$Sub$1.class" is
          // cut at the last "$$" to "com/x/Foo", which becomes "com.x.Foo" for the class resource
          // lookup.
          m.replace("{ URL result = $proceed($$);" +
                    " if (result == null && $1.indexOf(\"$$\") != -1) {" +
                    " String name = $1.substring(0, $1.lastIndexOf(\"$$\")).replace('/', '.');" +
                    " Resource r = ConfigurationFactory.getInstance().getClassResource($0, name);" +
                    " if (r != null) result = r.toURL();" +
                    " }" +
                    " $_ = result; }");
        }
      }
    });

    // replace the global resources cache with a map that stores nothing
    if (JavassistUtil.hasDeclaredField(ctClass, "globalResourcesCache")) {
      // callsSuper is true only for constructors that call super rather than this(...), so the
      // field is reset once per construction chain, after field initializers have run.
      CtConstructor ctConstructors[] = ctClass.getDeclaredConstructors();

      for (CtConstructor ctConstructor : ctConstructors) {
        if (ctConstructor.callsSuper()) {
          // insertAfter runs this after the original body, overwriting whatever cache that body
          // assigned.
          ctConstructor.insertAfter("globalResourcesCache = new " + NopMap.class.getName() + "();");
        }
      }
    }
  }
}

package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Turns a JBoss repository class loader into a source of classes and resources for the integration
 * and into a bytecode processor for it. process imports the packages the inserted source relies on
 * and then runs four steps: register instances and add resource lookups, route findResource and
 * findResourcesLocally through the integration for replaced resources, let findClass return loaded
 * or reloadable classes first, and move the repository translator into a new process method.
 * Optional hooks then cover blacklisting, addURL and unregister, and each is skipped when its
 * method is absent.
 */
public class RepositoryClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // These imports must come before the steps below, because the source those steps compile
        // names Integration, Resource, ResourceUtil, URL and Translator without packages.
        pool.importPackage("java.util");
        pool.importPackage("java.net");
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.support");
        pool.importPackage("org.jboss.classloader.plugins");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");

        // These steps are not wrapped in a try, so a missing findResourcesLocally or
        // findClass(String) makes process throw NotFoundException. Only the hooks after them are
        // optional.
        processClassResourceSource(pool, cc);
        processResources(cc);
        processFindClass(pool, cc);
        processBytecodeProcessors(pool, cc);

        try {
          // Blacklisting is skipped when the integration reports the resource as replaced.
          CtMethod bl = cc.getDeclaredMethod("addToResourceBlackList", pool.get(new String[] {String.class.getName()}));
          // $0 is the loader and $1 the resource name. The early return leaves the blacklist
          // unchanged.
          bl.insertBefore("{"
              + "   if (IntegrationFactory.getInstance().isResourceReplaced($0, $1))"
              + "    return;"
              + "}");
        } catch (NotFoundException e) {}

        try {
          CtMethod m = cc.getDeclaredMethod("addURL");
          // insertAfter runs only on normal return, so the integration is asked to reinitialize
          // the loader after the URL has been added.
          m.insertAfter("{"
              + "   IntegrationFactory.getInstance().reinitializeClassLoader($0);"
              + "}");
        } catch (NotFoundException e) {}

        try {
          CtMethod um = cc.getDeclaredMethod("unregister");
          // This runs before the original body, so the integration unregisters the loader before
          // any of the loader's own unregister steps.
          um.insertBefore("{"
              + "   IntegrationFactory.getInstance().unregisterClassLoader($0);"
              + "}");
        } catch (NotFoundException e) {}
    }

    /**
     * Makes the class implement ClassResourceSource and adds the three lookup methods that
     * interface is used through. Every constructor registers the new instance with the
     * integration, unless the instance's runtime class is the named CacheClassLoader.
     */
    private void processClassResourceSource(ClassPool pool, CtClass cc)
            throws CannotCompileException, NotFoundException {
        cc.addInterface(pool.get(ClassResourceSource.class.getName()));
        CtConstructor[] cs = cc.getConstructors();
        for (int i = 0; i < cs.length; i++) {
            // getClass() is evaluated at run time, so a subclass that runs these constructors is
            // filtered by its own name, not by this class's name.
            cs[i].insertAfter("if (!\"org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader\".equals(getClass().getName())) {"
                + "  IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);"
                + "}");
        }
        // Maps a class name to its resource path, for example a.b.Foo to a/b/Foo.class, then looks
        // it up with findResource, which processResources also rewrites. A missing resource gives
        // null.
        cc.addMethod(CtNewMethod.make(
                "public Resource getClassResource(String className) {"
                        + "  final String resourcePath = className.replace('.', '/') + \".class\";"
                        + "  URL url = findResource(resourcePath);"
                        + "  if (url == null) return null;"
                        + "  return ResourceUtil.asResource(url);"
                        + "}", cc));

        cc.addMethod(CtNewMethod.make(
          "public Resource getLocalResource(String resourcePath) {"
                  + "  URL url = findResource(resourcePath);"
                  + "  if (url == null) return null;"
                  + "  return ResourceUtil.asResource(url);"
                  + "}", cc));

        // Converts what findResourcesLocally returns into URLs and wraps each one, so the result
        // holds one Resource per URL in the same order.
        cc.addMethod(CtNewMethod.make(
          "public Resource[] getLocalResources(String resourcePath) {"
                  + "  URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));"
                  + "  Resource[] result = new Resource[urls.length];"
                  + "    for (int i = 0; i < urls.length; i++) {"
                  + "      result[i] = ResourceUtil.asResource(urls[i]);"
                  + "    }"
                  + "    return result;"
                  + "}", cc));

    }

    /**
     * Adds a findResource(String) override that asks the integration for replaced resources and
     * otherwise defers to the superclass. Adding it fails with a CannotCompileException if the
     * class already declares that method.
     */
    private void processResources(CtClass cc) throws CannotCompileException, NotFoundException {
        cc.addMethod(CtNewMethod.make(
                       "public URL findResource(String name) {"
                     + "      Integration integration = IntegrationFactory.getInstance();"
                     + "      if (integration.isResourceReplaced($0, name))"
                     + "        return integration.findResource($0, name);"
                     + "    return super.findResource(name);"
                     + "}", cc));
        CtMethod fr = cc.getDeclaredMethod("findResourcesLocally");
        // The inserted block returns early only for replaced resources. Any other name falls
        // through to the original body.
        fr.insertBefore("{"
                        + "      Integration integration = IntegrationFactory.getInstance();"
                        + "      if (integration.isResourceReplaced($0, $1))"
                        + "        return integration.findResources($0, $1);"
                        + "}");
    }

    private void processFindClass(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
        CtMethod fc = cc.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()}));
        // Inserted before the original body, so an already loaded class is returned first, and
        // then the integration may supply a reloadable one. The original lookup runs only when
        // both are null. The later instrument pass also scans this code, but it contains no
        // getTranslator call.
        fc.insertBefore("{"
                        + "      Class result ="
                        + "        findLoadedClass($1);"
                        + "      if (result != null)"
                        + "        return result;"
                        + ""
                        + "      result = "
                        + "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
                        + "          .findReloadableClass($0, $1);"
                        + ""
                        + "      if (result != null)"
                        + "        return result;"
                        + "}");
    }

    /**
     * Makes the loader its own ClassBytecodeProcessor. Each constructor registers the instance
     * with the integration, findClass stops using the translator, and the added process method
     * applies the translator instead.
     */
    private void processBytecodeProcessors(ClassPool pool, CtClass cc)
            throws CannotCompileException, NotFoundException {
        pool.importPackage("java.security");
        pool.importPackage("org.jboss.util.loading");
        cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
        CtConstructor[] cs = cc.getConstructors();
        for (int i = 0; i < cs.length; i++) {
          // $0 is passed twice, once as the class loader and once as the processor.
          cs[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, $0);");
        }
        CtMethod fc = cc.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()}));
        // the translator is applied in process() instead
        fc.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
              // Each getTranslator call in findClass now yields null, so code there that needs a
              // non-null translator is skipped.
              if ("getTranslator".equals(m.getMethodName())) {
                  m.replace("{"
                      + "  $_ = null;"
                      + "}");
              }
          }
        });
        // Converts slash-separated names to dots, for example a/b/Foo to a.b.Foo, then derives the
        // class URL, code source and protection domain and passes them to the translator. A null
        // result or a ClassNotFoundException keeps the input bytes, and without a translator the
        // bytes are returned unchanged.
        cc.addMethod(CtNewMethod.make(
          "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
              + "  Translator translator = this.repository.getTranslator();"
              + "  if (translator != null) {"
              + "    try {"
              + "      classname = classname.replace('/', '.');"
              + "      URL classUrl = getClassURL(classname);"
              + "      URL codeSourceUrl = getCodeSourceURL(classname, classUrl);"
              + "      ProtectionDomain pd = getProtectionDomain(codeSourceUrl);"
              + "      byte[] newBytes = translator.transform(this, classname, null, pd, bytecode);"
              + "      if (newBytes != null)"
              + "        bytecode = newBytes;"
              + "    } catch (ClassNotFoundException e) {"
              + "    }"
              + "  }"
              + "  return bytecode;"
              + "}", cc));
    }

}

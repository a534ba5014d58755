/*
 * Rewrites a StreamBase jar class loader so the Rebel integration can track and reload what it
 * loads. Each constructor registers the new loader, and adding or removing a jar triggers
 * reinitialization. findClass first consults classes already loaded and reloadable classes, and
 * resource lookups defer to replaced resources. process imports the packages that the injected
 * snippets name, then applies the four steps in a fixed order. baseIntegration patches
 * findResource only when the class declares it, while resourceStreamProviding supplies one only
 * when it does not. A missing findClass(String) makes process throw, whereas a missing addJar,
 * removeJar or getResourceAsStream is only logged.
 */
package org.zeroturnaround.javarebel.integration.streambase;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StreamBaseJarClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
        // Javassist compiles the injected source strings against the pool's imports, which lets
        // them name IntegrationFactory and RestrictedClassResourceSource without package prefixes.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
        
        initializeClassLoader(clazz);
        reinitializeClassLoader(cp, clazz);
        baseIntegration(cp, clazz);
        resourceStreamProviding(cp, clazz);
    }

    /**
     * Appends registration to the end of every constructor, so the loader, wrapped as its own
     * resource source through $0, is registered only once its fields are set. insertAfter code
     * runs on normal return, not when the constructor throws.
     */
    private void initializeClassLoader(CtClass clazz) throws CannotCompileException {
        CtConstructor[] ctors = clazz.getConstructors();
        for (int i = 0; i < ctors.length; i ++) {
            ctors[i].insertAfter("{ " +
            " IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));" +
            "}");
        }
    }

    /**
     * Rebuilds reloading state after the jar set changes. The lookup is by name only, so one
     * declared overload of addJar or removeJar is patched, and a loader lacking either is logged
     * and otherwise left unchanged.
     */
    private void reinitializeClassLoader(ClassPool cp, CtClass clazz) throws CannotCompileException {
        cp.importPackage("org.zeroturnaround.javarebel");
        
        try {
            clazz.getDeclaredMethod("addJar").insertAfter("{ " +
            " IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
            "}");
        } catch (NotFoundException e) {
            LoggerFactory.getInstance().error(e);
        }

        try {
            clazz.getDeclaredMethod("removeJar").insertAfter("{ " +
            " IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
            "}");
        } catch (NotFoundException e) {
            LoggerFactory.getInstance().error(e);
        }
    }

    private void baseIntegration(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
        cp.importPackage("org.zeroturnaround.javarebel");
        
        // The parameter types are resolved through the pool, so only findClass(String) matches. If
        // it is absent, NotFoundException propagates out of process.
        CtMethod findClass = clazz.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName() }));
        // Under the loader's monitor, a class this loader already defined is returned before the
        // reloadable lookup is tried, so the same name is not defined twice. If both give null,
        // the original findClass body runs.
        findClass.insertBefore("{ synchronized ($0) {" +
               "    Class result =" +
               "      findLoadedClass($1);" +
               "    if (result != null)" +
               "      return result;" +
               "    result = " +
               "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
               "    if (result != null)" +
               "      return result;" +
               "}}");

        try {
            // When the resource was replaced, the integration's URL is returned and the loader's
            // own jar search is skipped; otherwise the original body runs.
            CtMethod findResource = clazz.getDeclaredMethod("findResource", cp.get(new String[] { String.class.getName() }));
            findResource.insertBefore("{" +
                  "  Integration integration = IntegrationFactory.getInstance();" +
                  "" +
                  "  if (integration.isResourceReplaced($0, $1))" +
                  "    return integration.findResource($0, $1);" +
                  "}");
        } catch (NotFoundException e) {
            // optional method; leave it unpatched
        }

        try {
            // Applies the same check to the enumeration form, so callers that collect every match
            // also see replaced content.
            CtMethod findResources = clazz.getDeclaredMethod("findResources", cp.get(new String[] { String.class.getName() }));
            findResources.insertBefore("{" +
                  "  Integration integration = IntegrationFactory.getInstance();" +
                  "" +
                  "  if (integration.isResourceReplaced($0, $1))" +
                  "    return integration.findResources($0, $1);" +
                  "}");
        } catch (NotFoundException e) {
            // optional method; leave it unpatched
        }
    }
    
    /**
     * These imports cover URL, Iterator, JarFile and JarEntry in the generated method, plus the
     * simple names Msg and JarUtil.
     */
    private void resourceStreamProviding(ClassPool cp, CtClass clazz) throws CannotCompileException {
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("java.util.jar");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.streambase");
        
        cp.importPackage("com.streambase.sb.util");
        
        
        // Only for loaders that do not declare findResource: getResourceAsStream is removed and a
        // findResource is added. That method checks replaced resources first, then returns a URL
        // for a matching entry in the jars map, or null.
        if (!JavassistUtil.hasDeclaredMethod(clazz, "findResource")) {
            try {
                // Dropping the loader's own getResourceAsStream lets an inherited one run instead;
                // the standard ClassLoader version reaches findResource through getResource.
                clazz.removeMethod(clazz.getDeclaredMethod("getResourceAsStream"));
            } catch (NotFoundException e) {
                LoggerFactory.getInstance().error(e);
            }
            // The body reads a jars field whose values it casts to JarFile, and it stops at the
            // first jar that holds the entry, in the map's iteration order.
            clazz.addMethod(CtNewMethod.make("" +
                   "protected URL findResource(String name) {" +
                   "  Integration integration = IntegrationFactory.getInstance();" +
                   "" +
                   "  if (integration.isResourceReplaced($0, $1))" +
                   "    return integration.findResource($0, $1);" +
                   "" +
                   "  Msg.debug2(\"find findResource: {0}\", new Object[] { name });" +
                   "  Iterator i = this.jars.values().iterator();" +
                   "  while (i.hasNext()) {" +
                   "    JarFile jf = (JarFile)i.next();" +
                   "    JarEntry je = jf.getJarEntry(name);" +
                   "    if (je != null) {" +
                   "      return JarUtil.toURL(jf, je);" +
                   "    }" +
                   "  }" +
                   "" +
                   "  return null;" +
                   "}", clazz));
        }
    }
}

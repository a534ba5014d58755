/*
 * Adjusts a module class so that classes under the two package prefixes below are always
 * boot-delegated and are dropped from the caller classes used to search dynamic imports. It also
 * lets the module itself serve as a ClassResourceSource. process runs the three edits in order
 * after importing the packages whose short names the injected source uses.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Handles loading of JavaRebel packages in Felix modules.
 */
public class FelixModuleImplBaseCBP extends JavassistClassBytecodeProcessor {

    /**
     * Prefixes are matched with startsWith, so any name beginning with these strings matches,
     * including subpackages.
     */
    private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
    private static final String REBEL_COM_PACKAGE = "com.talnolio";

    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("java.util");
        pool.importPackage("org.zeroturnaround.javarebel");

        processBootDelegation(cc);
        processDynamicImports(cc);
        addClassResourceSource(pool, cc);
    }
    
    private void processBootDelegation(CtClass cc) throws CannotCompileException, NotFoundException {
        CtMethod m = cc.getDeclaredMethod("shouldBootDelegate");
        // The check runs before the original body and returns true at once when the first argument
        // starts with either prefix. Other names fall through to the original logic.
        m.insertBefore(
                "{" +
                "  if ($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") " +
                "  || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\"))" +
                "    return true;" +
                "}");
    }

    private void processDynamicImports(CtClass cc) throws CannotCompileException, NotFoundException {
        CtMethod m = cc.getDeclaredMethod("searchDynamicImports");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall c) throws CannotCompileException {
                // Only calls named getClassContext are rewritten, and the caller classes from the
                // two prefixes are filtered out. Example: of 5 classes where 2 match, a new
                // 3-element array is returned; if none match, the original array is returned
                // without copying.
                if (c.getMethodName().equals("getClassContext")) {
                    c.replace(
                            "{" +
                                "  Class[] classes = $proceed($$);" +
                                "  List result = new ArrayList(classes.length);" +
                                "  for (int i = 0; i < classes.length; i++) {" +
                                "    String s = classes[i].getName();" +
                                "    if (s.startsWith(\"" + REBEL_ORG_PACKAGE + "\") || s.startsWith(\"" + REBEL_COM_PACKAGE + "\"))" +
                                "      continue;" +
                                "    result.add(classes[i]);" +
                                "  }" +
                                "  if (classes.length == result.size()) $_ = classes;" +
                                "  else $_ = (Class[]) result.toArray(new Class[0]);" +
                                "}");
                }
            }
        });
    }

    /**
     * Makes the module implement ClassResourceSource by adding three methods compiled from source
     * text. java.net and the util package supply URL and ResourceUtil to that source.
     */
    private void addClassResourceSource(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        pool.importPackage("java.net");
        pool.importPackage("java.util");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");

        cc.addInterface(pool.get("org.zeroturnaround.javarebel.ClassResourceSource"));

        // The cast of this to ResourceSource succeeds only if the module class is a ResourceSource
        // at run time.
        cc.addMethod(CtNewMethod.make(
                "public Resource getClassResource(String className) {" +
                    "  return ResourceUtil.getClassResource((ResourceSource) this, className);" +
                    "}", cc));

        // Wraps the module's own getResourceLocal lookup; a missing resource yields null rather
        // than an exception.
        cc.addMethod(CtNewMethod.make(
                "public Resource getLocalResource(String name) {" +
                    "  URL url = getResourceLocal(name);" +
                    "  if (url == null)" +
                    "    return null;" +
                    "  return ResourceUtil.asResource(url);" +
                    "}", cc));

        // Returns null when getResourcesLocal or ResourceUtil.toURLs gives null. Otherwise it
        // returns one Resource per URL in the array's order; for example, two URLs yield a
        // two-element array.
        cc.addMethod(CtNewMethod.make(
                "public Resource[] getLocalResources(String name) {" +
                    "  Enumeration en = getResourcesLocal(name);" +
                    "  if (en == null)" +
                    "    return null;" +
                    "  URL[] urls = ResourceUtil.toURLs(en);" +
                    "  if (urls == null)" +
                    "    return null;" +
                    "  Resource[] result = new Resource[urls.length];" +
                    "  for (int i = 0; i < urls.length; i++)" +
                    "    result[i] = ResourceUtil.asResource(urls[i]);" +
                    "  return result;" +
                    "}", cc));
    }
}

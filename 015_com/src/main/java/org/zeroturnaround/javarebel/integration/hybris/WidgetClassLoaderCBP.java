/*
 * Rewrites a widget class loader's bytecode so that reloadable classes and replaced resources are
 * served first, and so that a rebel.xml packed under a widget's prefix is found at the jar root.
 * process adds the jr_resourcePrefix field before any patch compiles code that reads it. It also
 * sets isHybris66OrNewer before the getResourceURL patch and the added helpers, because their
 * bodies depend on it. Each constructor that calls super fills the prefix from its second argument
 * and registers the loader with a WidgetFindResourceClassResourceSource. That source calls back
 * into the added jrFindResources through the JrWidgetClassLoader interface.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WidgetClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
    private static final Logger log = LoggerFactory.getLogger("Hybris");
    /**
     * Set on each process call from whether the class declares getResourceURL(JarFile, ZipEntry).
     * It picks which getResourceURL patch and which jrGetResourceURL body are generated, so it
     * must be set before those steps run.
     */
    private boolean isHybris66OrNewer = false;

    @Override
    public void process(final ClassPool pool, final ClassLoader cl, final CtClass ct) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");
        pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
        pool.importPackage("org.zeroturnaround.javarebel.integration.hybris");

        // Starts empty. The constructor patch overwrites it with the prefix plus a slash, and
        // every resource hook below prepends it to the requested name.
        ct.addField(CtField.make("private String jr_resourcePrefix = \"\";", ct));

        isHybris66OrNewer = JavassistUtil.hasDeclaredMethod(pool, ct, "getResourceURL", "java.util.jar.JarFile", "java.util.zip.ZipEntry");

        patchFindClass(pool, ct);
        patchFindResource(pool, ct);
        patchFindResources(pool, ct);
        patchGetResourceAsStream(pool, ct);
        patchConstructors(ct);
        patchGetResourceURL(ct);

        implementJrWidgetClassLoader(pool, ct);
    }

    /**
     * Only loaders whose prefix stayed empty use the hook. They return an already loaded class,
     * then a reloadable one, and fall through to the original findClass when both are null.
     * Loaders with a prefix keep their original lookup.
     */
    private void patchFindClass(ClassPool pool, CtClass ct) throws CannotCompileException, NotFoundException {
        ct.getDeclaredMethod("findClass", pool.get(new String[]{String.class.getName()})).insertBefore(
                "if (\"\".equals(jr_resourcePrefix)) {" +
                        "   Class result = findLoadedClass($1);" +

                        "  if (result != null)" +
                        "    return result;" +

                        "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                        "  if (result != null)" +
                        "    return result;" +
                "}");
    }

    /**
     * Prepends the prefix before asking the integration, so with prefix "w/" a request for "a.txt"
     * is checked as "w/a.txt". A class without findResource(String) is left unpatched, because
     * NotFoundException is swallowed.
     */
    private void patchFindResource(ClassPool pool, CtClass ct) throws CannotCompileException {
        try {
            ct.getDeclaredMethod("findResource", pool.get(new String[]{String.class.getName()})).insertBefore(
                    "Integration integration = IntegrationFactory.getInstance();" +
                            "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
                            "    return integration.findResource($0, jr_resourcePrefix + $1);" +
                            "}"
            );
        } catch (NotFoundException e) {
        }
    }

    /**
     * Uses the same prefixed check as findResource and returns the integration's enumeration for a
     * replaced name. A missing method is skipped silently.
     */
    private void patchFindResources(ClassPool pool, CtClass ct) throws CannotCompileException {
        try {
            ct.getDeclaredMethod("findResources", pool.get(new String[]{String.class.getName()})).insertBefore(
                    "Integration integration = IntegrationFactory.getInstance();" +
                            "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
                            "  return integration.findResources($0, jr_resourcePrefix + $1);" +
                            "}"
            );
        } catch (NotFoundException e) {
        }
    }

    /**
     * For a replaced name, the integration's URL is opened as a stream. If findRebelResource gives
     * null, the original method body still runs.
     */
    private void patchGetResourceAsStream(ClassPool pool, CtClass ct) throws CannotCompileException {
        try {
            ct.getDeclaredMethod("getResourceAsStream", pool.get(new String[]{String.class.getName()})).insertBefore(
                    "Integration integration = IntegrationFactory.getInstance();" +
                            "if (integration.isResourceReplaced($0, jr_resourcePrefix + $1)) {" +
                            "  java.net.URL rebelResource = integration.findRebelResource($0, jr_resourcePrefix + $1);" +
                            "  if (rebelResource != null) {" +
                            "    return ResourceUtil.asInputStream(rebelResource);" +
                            "  }" +
                            "}"
            );
        } catch (NotFoundException e) {
        }
    }

    /**
     * Only constructors that call super are patched. A constructor that delegates with this()
     * already runs one of those, so patching it too would register the loader twice. A null second
     * argument or a null getPrefix leaves the prefix empty.
     */
    private void patchConstructors(CtClass ct) throws CannotCompileException {
        CtConstructor[] ctors = ct.getDeclaredConstructors();
        for (int i = 0; i < ctors.length; i++) {
            if (ctors[i].callsSuper()) {
                ctors[i].insertAfter(
                        "if ($2 != null && $2.getPrefix() != null) {" +
                                "  jr_resourcePrefix = $2.getPrefix() + \"/\";" +
                                "}" +
                                "IntegrationFactory.getInstance().registerClassLoader($0, new WidgetFindResourceClassResourceSource($0, jr_resourcePrefix));"
                );
            }
        }
    }

    /**
     * Makes a rebel.xml requested under any path resolve to the one at the jar root. The newer
     * signature swaps the ZipEntry $2 for the root entry of JarFile $1. The older one rewrites the
     * name string $1, so "w/rebel.xml" becomes "rebel.xml". Without getResourceURL, nothing is
     * patched.
     */
    private void patchGetResourceURL(CtClass ct) throws CannotCompileException {
        try {
            if (isHybris66OrNewer) {
                ct.getDeclaredMethod("getResourceURL").insertBefore(
                        "if ($2 != null && $2.getName().endsWith(\"rebel.xml\")) {" +
                                "  $2 = $1.getJarEntry(\"rebel.xml\");" +
                                "}"
                );
            } else {
                ct.getDeclaredMethod("getResourceURL").insertBefore(
                        "if ($1.endsWith(\"rebel.xml\")) {" +
                                "  $1 = \"rebel.xml\";" +
                                "}"
                );
            }
        } catch (NotFoundException e) {}
    }

    private void implementJrWidgetClassLoader(ClassPool pool, CtClass ct) throws CannotCompileException, NotFoundException {

        ct.addInterface(pool.get(JrWidgetClassLoader.class.getName()));

        pool.importPackage("java.io");
        pool.importPackage("java.net");
        pool.importPackage("java.util");
        pool.importPackage("java.util.jar");
        pool.importPackage("java.util.zip");
        pool.importPackage("com.hybris.cockpitng.core.persistence.packaging");

        // Without getResourceURL there is nothing to delegate to. jrFindResources is therefore
        // stubbed to return null, and no other helper is added.
        if (!JavassistUtil.hasDeclaredMethod(ct, "getResourceURL")) {
            log.warn("getResourceURL not found, WidgetClassLoader will not find rebel.xml");
            ct.addMethod(CtNewMethod.make(
                            "public List jrFindResources(String resourceName) {" +
                                    "  return null;" +
                            "}",
                    ct));
            return;
        }

        // When WidgetJarLibInfo has getJarPath, jrGetJarFile opens a new JarFile from that path
        // and logs and returns null on IOException. Otherwise it returns the info's own
        // getJarFile. The same check keys the processor cache below.
        if (JavassistUtil.hasDeclaredMethod(pool, "com.hybris.cockpitng.core.persistence.packaging.WidgetJarLibInfo", "getJarPath")) {
            ct.addMethod(CtNewMethod.make(
                            "private JarFile jrGetJarFile(WidgetJarLibInfo widgetLibInfo) {" +
                                "  try {" +
                                "    return new JarFile(widgetLibInfo.getJarPath());" +
                                "  } catch (IOException e) {" +
                                "    LoggerFactory.getLogger(\"Hybris\").warn(\"Can't open jar : \" + widgetLibInfo.getJarPath().getName(), e);" +
                                "  }" +
                                "  return null;" +
                            "}",
                    ct));
        } else {
            ct.addMethod(CtNewMethod.make(
                            "private JarFile jrGetJarFile(WidgetJarLibInfo widgetLibInfo) {" +
                            "  return widgetLibInfo.getJarFile();" +
                            "}",
                    ct));

        }

        // The newer variant maps any name ending in rebel.xml to the root entry, returns null for
        // a null jar or a missing entry, and calls getResourceURL(JarFile, ZipEntry). The older
        // variant passes the name and jar straight to getResourceURL(String, JarFile).
        if (isHybris66OrNewer) {
            ct.addMethod(CtNewMethod.make(
                    "private URL jrGetResourceURL(String resourceName, JarFile jarFile) {" +
                            "  if (resourceName.endsWith(\"rebel.xml\")) {" +
                            "    resourceName = \"rebel.xml\";" +
                            "  }" +
                            "  ZipEntry jarEntry = (jarFile != null) ? jarFile.getJarEntry(resourceName) : null;" +
                            "  if (jarEntry != null) {" +
                            "    return getResourceURL(jarFile, jarEntry);" +
                            "  }" +
                            "  return null;" +
                    "}",
                    ct));
        } else {
            ct.addMethod(CtNewMethod.make(
                    "private URL jrGetResourceURL(String resourceName, JarFile jarFile) {" +
                            "  return getResourceURL(resourceName, jarFile);" +
                            "}",
                    ct));
        }

        // Opens each jar from getModuleJars in turn and keeps the URL when the resource is found.
        // Jars that fail to open are skipped, and each opened jar is closed in finally. A null or
        // empty jar list gives an empty list.
        ct.addMethod(CtNewMethod.make(
                "private List jrFindResourceURLsInDir(String resourceName, File rootDir) {" +
                        "  List result = new ArrayList();" +
                        "  List jarFiles = getModuleJars(rootDir);" +
                        "  if (jarFiles != null && !jarFiles.isEmpty()) {" +
                        "    for (Iterator i = jarFiles.iterator(); i.hasNext(); ) {" +
                        "      File file = (File) i.next();" +
                        "      JarFile jarFile = null;" +
                        "      try {" +
                        "        jarFile = new JarFile(file);" +
                        "        URL url = jrGetResourceURL(resourceName, jarFile);" +
                        "        if (url != null) {" +
                        "          result.add(url);" +
                        "        }" +
                        "      } catch (IOException e) {" +
                        "      } finally {" +
                        "        try {" +
                        "          if (jarFile != null)" +
                        "            jarFile.close();" +
                        "        } catch (IOException e2) {" +
                        "        }" +
                        "      }" +
                        "    }" +
                        "  }" +
                        "  return result;" +
                "}",
                ct));

        // When widgetLibInfo is set, this looks in that single jar with the prefix prepended, so
        // prefix "w" gives "w/rebel.xml". Otherwise it scans the jars under a non-empty
        // jarRootDir. With neither, it returns an empty list rather than null.
        ct.addMethod(CtNewMethod.make(
                "public List jrFindResources(String resourceName) {"+
                        "  List result = new ArrayList();" +
                        "  if (this.widgetLibInfo != null) {" +
                        "    String resourcePrefix = (this.widgetLibInfo.getPrefix() == null) ? \"\" : this.widgetLibInfo.getPrefix() + \"/\";" +
                        "    URL url = jrGetResourceURL(resourcePrefix + resourceName, jrGetJarFile(this.widgetLibInfo));" +
                        "    if (url != null) {" +
                        "      result.add(url);" +
                        "    }" +
                        "  } else if (this.jarRootDir != null && !\"\".equals(this.jarRootDir)) {" +
                        "    result.addAll(jrFindResourceURLsInDir(resourceName, new File(this.jarRootDir)));" +
                        "  }" +
                        "  return result;" +
                "}",
                ct));
    }

    /**
     * The generated jrGetJarFile differs by whether WidgetJarLibInfo.getJarPath exists. That flag
     * is therefore part of the cache key, so bytecode made for one case is not reused for the
     * other.
     */
    @Override
    protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader cl) {
        return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(pool, "com.hybris.cockpitng.core.persistence.packaging.WidgetJarLibInfo", "getJarPath"));
    }
}

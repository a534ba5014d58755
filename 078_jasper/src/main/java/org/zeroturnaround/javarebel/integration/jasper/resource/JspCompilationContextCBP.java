/*
 * Rewrites a Jasper JspCompilationContext class so that a JSP and its tag files can be served from
 * real or exploded directories instead of their packaged locations. It adds state fields and
 * helper methods and implements JspCompilationContextExtra. When the container's TagLibraryInfo
 * type is found, it registers tag library jars. It then hooks the constructors, the last-modified
 * checks, getResource, getResourceAsStream and getRealPath. __redefineJspLocation sets the shared
 * redirect fields, and the three resource methods read those fields to answer for the context's
 * own jspUri.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.ExplodedTagLibraryUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JspCompilationContextCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Interfaces are returned untouched, because every later step adds instance fields or
        // edits method bodies.
        if (ctClass.isInterface()) {
            return; // do not process interfaces
        }

        // These imports let the injected source strings use simple names such as File, URL,
        // Iterator, JarFile, Logger and the rebel types.
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("java.util.jar");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");

        ctClass.addField(CtField.make("private static final Logger LOG = LoggerFactory.getLogger(\"Jasper\");",
                ctClass));

        // __replace is true while the JSP URI is redirected. The three fields below hold the
        // redirect target's real path, File and URL, and they matter only while __replace is set.
        ctClass.addField(CtField.make("private boolean __replace;",
                ctClass));

        ctClass.addField(CtField.make("private String __jspRealPath;",
                ctClass));

        ctClass.addField(CtField.make("private File __jspFile;",
                ctClass));

        ctClass.addField(CtField.make("private URL __jspURL;",
                ctClass));

        // getServletContext is added only when the class lacks it, because the injected tag-file
        // code calls it by that name.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "getServletContext")) {
            ctClass.addMethod(CtNewMethod.make("public javax.servlet.ServletContext getServletContext() {" +
                    "  return context;" +
                    "}", ctClass));
        }

        // This step must run before processResources, whose snippets call __redefineJspLocation.
        // Javassist compiles each snippet when it is inserted, so any method it calls must already
        // exist.
        implementJspCompilationContextExtra(cp, ctClass);;
        processJbossTagLibraries(cp, ctClass);

        // A failure while patching resources is only logged, so the class keeps the interface,
        // helpers and tag library hooks already added.
        try {
            processResources(ctClass);
        } catch (Throwable t) {
            LoggerFactory.getLogger("Jasper").error(t);
        }

    }

    /**
     * Registers the tag library jars with ExplodedTagLibraryUtil, mapping each to a rebel.xml
     * directory that contains the tag library path, or else to the jar's real path.
     */
    private void processJbossTagLibraries(ClassPool cp, CtClass ctClass)
            throws NotFoundException, CannotCompileException {

        // The returned class name is spliced into the injected source as the cast type for each
        // jspTagLibraries value.
        String tagLibraryInfo = tagLibraryInfo(cp, ctClass);

        if (tagLibraryInfo == null) {
            LoggerFactory.getLogger("Jasper").debug("Won't patch JspCompilationContext, TagLibraryInfo not found. (Not JBoss)");
            return; // Not JBoss
        }

        CtConstructor[] constructors = ctClass.getDeclaredConstructors();

        for (int i = 0; i < constructors.length; i++) {
            // Only constructors that call super are patched. A constructor that delegates with
            // this(...) reaches a patched one, so the block runs once per instance.
            if (constructors[i].callsSuper()) {
                // The block skips each URI that is already known and each library that is not a
                // .jar with a path. For the rest it resolves the jar's real path. It registers the
                // first rebel.xml source directory that accepts the path and contains it, and then
                // registers the jar path as well. Example: location /WEB-INF/lib/t.jar, path
                // META-INF/t.tld and source dir d with d/META-INF/t.tld present give register(uri,
                // d) followed by register(uri, jarPath).
                constructors[i].insertAfter(
                    "{" +
                    "  if (this.jspTagLibraries != null) { " +
                    "    " +
                     ExplodedTagLibraryUtil.class.getName() + " eu = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext());" +
                    "    for (Iterator i = this.jspTagLibraries.keySet().iterator(); i.hasNext(); ) {" +
                    "       String uri = (String) i.next();" +
                    "       if (eu.hasJarURI(uri))" +
                    "         continue;" +
                    "" +
                    "       " + tagLibraryInfo + " tlibInfo = (" + tagLibraryInfo + ") this.jspTagLibraries.get(uri);" +
                    "       String location = tlibInfo.getLocation();" +
                    "       String path = tlibInfo.getPath();" +
                    "       if (location != null && location.endsWith(\".jar\") && path != null) {" +
                    "         String jarPath = getServletContext().getRealPath(location);" +
                    "         if (jarPath != null) {" +
                    "           File file = new File(jarPath);" +
                    "           RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);" +
                    "           if (sources != null) {" +
                    "             for (int i = 0; i < sources.length; i++) {" +
                    "               RebelSource rs = sources[i];" +
                    "               if (!rs.acceptPath(path))" +
                    "                 continue;" +
                    "               File dir = rs.getDir();" +
                    "               if (new File(dir, path).exists()) {" +
                    "                 eu.register(uri, dir);" +
                    "                 break;" +
                    "               }" +
                    "             }" +
                    "           }" +
                    "           eu.register(uri, jarPath);" +
                    "         }" +
                    "       }" +
                    "     }" +
                    "  }" +
                    "}");
            }
        }
    }

    /**
     * Finds the TagLibraryInfo class name, which differs between Jasper versions;
     * returns null when none is found.
     */
    private String tagLibraryInfo(ClassPool cp, CtClass ctClass) {
        try {
            // A missing jspTagLibraries field or a missing first class both fall through to the
            // second class name.
            ctClass.getDeclaredField("jspTagLibraries");

            String tagLibraryInfoClassName = "org.apache.catalina.deploy.jsp.TagLibraryInfo";
            cp.get(tagLibraryInfoClassName);

            return tagLibraryInfoClassName;
        } catch (NotFoundException e) {
            try {
                // This name is returned whenever this class resolves in the pool.
                String tagLibraryInfoClassName = "org.apache.jasper.deploy.TagLibraryInfo";
                cp.get(tagLibraryInfoClassName);
                return tagLibraryInfoClassName;
            } catch (NotFoundException e1) {
                return null;
            }
        }
    }

    /**
     * The added accessors expose the existing fields context, rctxt and jspCompiler through
     * JspCompilationContextExtra.
     */
    private void implementJspCompilationContextExtra(ClassPool cp, CtClass ctClass)
            throws NotFoundException, CannotCompileException {

        ctClass.addInterface(cp.get(JspCompilationContextExtra.class.getName()));

        // This method casts the context field, so calling it throws ClassCastException when the
        // context is not a RebelServletContext.
        ctClass.addMethod(CtNewMethod.make("public RebelServletContext __getServletContext() {" +
                "  return (RebelServletContext) context;" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public Object __getRuntimeContext() {" +
                "  return rctxt;" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public Object __getCompiler() {" +
                "  return jspCompiler;" +
                "}", ctClass));

        // Returns true only when the redirect state changes. For a jndi URL whose real path exists
        // as a file, it switches to that file when the path differs or no redirect is active. Any
        // other URL, including null, clears an active redirect. Example: the first call for /x.jsp
        // backed by /w/x.jsp sets the fields and returns true, and an identical second call
        // returns false. A jndi URL with no real path, or with no file at that path, leaves the
        // state as it is. Errors are logged and give false.
        ctClass.addMethod(CtNewMethod.make("public boolean __redefineJspLocation() {" +
                "  try {" +
                "    URL url = this.context.getResource(this.jspUri);" +
                "    if (url != null && \"jndi\".equals(url.getProtocol())) {" +
                "      String realPath = this.context.getRealPath(this.jspUri);" +
                "      File file = null;" +
                "      if (realPath == null) {" +
                "        LOG.debug(\"No real path found for \" + url + \" (\" + this.jspUri + \")\");" +
                "      } else if ((file = new File(realPath)).exists() && (!realPath.equals(__jspRealPath) || !__replace)) {" +
                "        URL newURL = file.toURI().toURL();" +
                "        __replace = true;" +
                "        __jspRealPath = realPath;" +
                "        __jspFile = file;" +
                "        __jspURL = newURL;" +
                "        LOG.debug(\"Replaced \" + url + \" with \" + newURL + \" (\" + this.jspUri + \")\");" +
                "        return true;" +
                "      }" +
                "     } else {" +
                "      if (__replace) {" +
                "        __replace = false;" +
                "        return true;" +
                "      }" +
                "      __replace = false;" +
                "    }" +
                "  } catch (Throwable t) {" +
                "    LOG.error(t);" +
                "  }" +
                "  return false;" +
                "}", ctClass));

    }

    private void processResources(CtClass ctClass) throws CannotCompileException, NotFoundException {

        CtConstructor[] constructors = ctClass.getDeclaredConstructors();

        for (int i = 0; i < constructors.length; i++) {
            // Each constructor sets the initial redirect state as soon as construction finishes.
            constructors[i].insertAfter("__redefineJspLocation();");
        }

        try {
            // The location is re-checked before each timestamp query, so a change of real path or
            // URL protocol is seen when staleness is tested.
            ctClass.getDeclaredMethod("getJspLastModified").insertBefore("__redefineJspLocation();");
        } catch (NotFoundException e) {
            LoggerFactory.getLogger("Jasper").debug("No getJspLastModified");
        }

        try {
            // The location is re-checked only for this context's own JSP URI, and other names go
            // straight to the original body.
            ctClass.getDeclaredMethod("getLastModified").insertBefore(
                "if (this.jspUri.equals($1))" +
                "  __redefineJspLocation();"
            );
        } catch (NotFoundException e) {
            LoggerFactory.getLogger("Jasper").debug("No getLastModified");
        }

        // The redirected JSP returns its file URL, or null once the file is gone. A name starting
        // "jr:" becomes a URL built from the rest, so "jr:file:/a.tld" gives file:/a.tld. A jar
        // name such as "jar:/WEB-INF/lib/t.jar!/x.tag" is reduced to "/WEB-INF/lib/t.jar" before
        // the original lookup.
        ctClass.getDeclaredMethod("getResource").insertBefore(
            "{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    return __jspFile.exists() ? __jspURL : null;" +
            "  }" +
            "" +
            "  if ($1.startsWith(\"jr:\")) {" +
            "    return new URL($1.substring(" + "jr:".length() + "));" +
            "  }" +
            "" +
            "  if ($1.startsWith(\"jar:/\") && $1.indexOf(\".jar!/\") != -1) {" +
            "    $1 = $1.substring(4, $1.indexOf(\"!/\"));" + // keep only the jar file path, dropping the entry name
            "  }" +
            "" +
            "}");

        // Converts a jar URL to its jar file. When that file exists and ExplodedTagLibraryUtil
        // knows a directory for it, the method returns that directory's URL string. On any miss or
        // error it returns the jar URL's own external form.
        ctClass.addMethod(CtNewMethod.make("public String __getRebelTagFileDir(URL jarUrl) {" +
                "  try {" +
                "    URL jarFileUrl = ResourceUtils.extractJarFileURL(jarUrl);" +
                "    File jarFile = ResourceUtils.getFile(jarFileUrl);" +
                "    if (jarFile != null && jarFile.exists()) {" +
                "      File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(new JarFile(jarFile));" +
                "      if (f != null) {" +
                "        String result = f.toURI().toURL().toExternalForm();" +
                "        LOG.debug(\"Replaced tag file jar \" + jarUrl + \" with \" + result);" +
                "        return result;" +
                "      }" +
                "    }" +
                "  } catch (Throwable t) {" +
                "    LOG.error(t);" +
                "  }" +
                "  return jarUrl.toExternalForm();" +
                "}", ctClass));

        // Every toExternalForm call inside getResource is replaced by __getRebelTagFileDir on the
        // same receiver.
        ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("toExternalForm".equals(m.getMethodName())) {
                    // redirect tag file jar URLs to their exploded directories
                    m.replace("{" +
                            "  $_ = __getRebelTagFileDir($0);" +
                            "}");
                }
            }
        });

        // serve tag file jar entries from exploded directories when available
        ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("getEntry".equals(m.getMethodName())) {
                    // When the receiver's JarFile has a registered directory, the return in this
                    // snippet exits getResource with the URL of the same entry name inside that
                    // directory. Otherwise the original getEntry runs.
                    m.replace("{" +
                            "  JarFile jarFile = $0.getJarFile();" +
                            "  if (jarFile != null) {" +
                            "      File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(jarFile);" +
                            "      if (f != null) {" +
                            "        LOG.debug(\"Replaced tag file jar \" + jarFile.getName() + \" with \" + f);" +
                            "        return new File(f, $1).toURI().toURL();" +
                            "      }" +
                            "   }" +
                            "   $_ = $proceed($$);" +
                            "}");
                }
            }
        });

        CtMethod[] methods = ctClass.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            // Every overload named getLastModified is edited here, while the earlier insertBefore
            // touched only the one returned by getDeclaredMethod.
            if ("getLastModified".equals(methods[i].getName())) {
                methods[i].instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        // only calls on a class whose name ends with ".Jar"
                        if ("getLastModified".equals(m.getMethodName()) && m.getClassName().endsWith(".Jar")) {
                            // A directory registered for the jar's file URL answers with the
                            // exploded file's timestamp, boxed as a Long, and returns from the
                            // enclosing method. A missing file gives 0. Without a directory, the
                            // original call runs.
                            m.replace("{" +
                                    "  URL jarUrl = $0.getJarFileURL();" +
                                    "  File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(jarUrl);" +
                                    "  if (f != null) {" +
                                    "    LOG.info(\"Replaced tag file jar \" + jarUrl + \" with \" + f);" +
                                    "    return new Long(new File(f, $1).lastModified());" +
                                    "  }" +
                                    "  $_ = $proceed($$);" +
                                    "}");
                        }
                    }
                });
            }
        }

        // The redirected JSP is streamed from its real file. A vanished file or an IOException
        // yields null, and other names fall through to the original body.
        ctClass.getDeclaredMethod("getResourceAsStream").insertBefore(
            "{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    try {" +
            "      return __jspFile.exists() ? new BufferedInputStream(new FileInputStream(__jspFile)) : null;" +
            "    }" +
            "    catch (IOException e) {" +
            "      LOG.error(e);" +
            "      return null;" +
            "    }" +
            "  }" +
            "}"
        );

        // This keeps getRealPath consistent with getResource, because the redirected JSP reports
        // the path stored by __redefineJspLocation.
        ctClass.getDeclaredMethod("getRealPath").insertBefore(
            "{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    return __jspRealPath;" +
            "  }" +
            "}"
        );

    }

}

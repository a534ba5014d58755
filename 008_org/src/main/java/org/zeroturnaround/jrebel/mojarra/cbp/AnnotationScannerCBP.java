/*
 * Rewrites Mojarra's annotation scanner so class scanning also covers extra directories and can
 * reject some jar matches. processClasspath gets a JrDirScanner.findClasses call appended, fed its
 * first two arguments and the scanner's classFileScanner, and every matches call inside it is
 * wrapped with extra checks. processWebInfClasses(ServletContext, Set) then gets
 * findClassesInJrebelDirs appended the same way. Both edits sit in one try block in that order, so
 * a missing processClasspath leaves processWebInfClasses untouched as well.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.config.JrClassFile;
import com.sun.faces.config.JrDirScanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationScannerCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    /**
     * Source text rather than a logger: it is spliced into the injected code, where the imported
     * org.zeroturnaround.javarebel package resolves LoggerFactory.
     */
    private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"" + PRODUCT_PREFIX_MOJARRA + "\")";

    /**
     * Used only in the trace message logged when a method is missing.
     */
    private String jsfVersion;

    public AnnotationScannerCBP(String jsfVersion) {
        this.jsfVersion = jsfVersion;
    }

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source use short class names such as File, URL and
        // JarURLConnection.
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");

        String methodName = "processClasspath";
        try {
            CtMethod method = ctClass.getDeclaredMethod(methodName);
            // insertAfter code runs when the method returns normally; the cast lets
            // classFileScanner, a field of the patched class, be passed as JrClassFile.
            method.insertAfter(JrDirScanner.class.getName() + ".findClasses($1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");
            method.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every call named matches in processClasspath is rewritten; $0 is the call's
                    // target, read through group(0) and group(1).
                    if (m.getMethodName().equals("matches")) {
                        // Keeps the original result unless it is true and a check rejects the jar:
                        // the full match has '_' right after the group(1) text (a group(1) of
                        // length 20 means checking character 20 of group(0)), or, with
                        // rebel.enable_test_hacks on, the jar URL resolves to a directory.
                        m.replace(
                            "boolean result = $proceed($$);" +
                            "if (result) {" +
                            "  String jarPath = $0.group(1);" +
                            "  String fullUri = $0.group(0);" +
                            "  if (fullUri.charAt(jarPath.length()) == '_') {" +
                                    JR_LOG + ".log(\"Jar \" + jarPath + \" is not a JAR file, ignoring it\");" +
                            "    result = false;" +
                            "  } else if (ConfigurationFactory.getInstance().getBoolean(\"rebel.enable_test_hacks\")) {" +
                            "    if (!jarPath.startsWith(\"jar:\")) {" +
                            "      jarPath = \"jar:\" + jarPath;" +
                            "    }" +
                            "    URL u = new URL(jarPath + \"!/\");" +
                            "    JarURLConnection uc = (JarURLConnection) u.openConnection();" +
                            "    URL jarFileUrl = ResourceUtils.extractJarFileURL(uc.getJarFileURL());" +
                            "    File jarFile = ResourceUtils.getFile(jarFileUrl);" +
                            "    if (jarFile.isDirectory()) result = false;" +
                            "  }" +
                            "}" +
                            "$_ = result;");
                    }
                }
            });

            methodName = "processWebInfClasses";
            // Both parameter types are fetched so the two-argument overload is chosen; methodName
            // is reassigned first so the catch names whichever method was missing.
            CtClass[] params = cp.get(new String[] { "javax.servlet.ServletContext", "java.util.Set" });
            method = ctClass.getDeclaredMethod(methodName, params);
            method.insertAfter(JrDirScanner.class.getName() + ".findClassesInJrebelDirs($1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");
        } catch (NotFoundException e) {
            LOG.trace("Method '" + methodName + "' was not found, looks like it is not JSF " + jsfVersion);
        }
    }
}

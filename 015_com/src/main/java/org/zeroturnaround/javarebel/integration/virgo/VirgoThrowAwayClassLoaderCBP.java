/*
 * For KernelBundleClassLoader, finds the methods whose names contain '$' and whose bodies call
 * findLoadedClass. In the processed class's loadClass, calls to each such method are rewritten to
 * yield null when the result is a reloadable class.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * These processors are applied for reloading decision of
 * org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader
 * throwaway classloader
 */
public class VirgoThrowAwayClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Without a signature, this takes the first declared method named loadClass.
    final CtMethod m = cc.getDeclaredMethod("loadClass");

    // The methods are only scanned and never modified, because the editor below makes no
    // replacements.
    CtClass ctclass = cp.get("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader");
    CtMethod[] methods = ctclass.getDeclaredMethods();

    for(int i=0; i<methods.length; i++) {
        // lastIndexOf > 0 requires a '$' after the first character. For example, "access$000"
        // gives 6 and is scanned, "$x" gives 0, and "loadClass" gives -1.
        if(methods[i].getName().lastIndexOf("$") > 0) {
            try {
                methods[i].instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if ("findLoadedClass".equals(m.getMethodName())) {
                            // The throw stops the scan at the first findLoadedClass call and
                            // signals the match through its message.
                            throw new CannotCompileException("findLoadedClass");
                        }
                    }
                });


            } catch(CannotCompileException e) {
                // The message check separates the deliberate signal from a real compile error. Any
                // other CannotCompileException is ignored, and that method is skipped.
                if("findLoadedClass".equals(e.getMessage())){
                    final String name = methods[i].getName();
                        m.instrument(new ExprEditor() {
                            public void edit(MethodCall m) throws CannotCompileException {
                                // This matches calls by method name only, whatever class they
                                // target.
                                if (name.equals(m.getMethodName())) {
                                    // A reloadable class is reported to loadClass as null. Other
                                    // results pass through unchanged.
                                    m.replace("$_ = $proceed($$);"
                                            + "if (ReloaderFactory.getInstance().isReloadableClass($_)){"
                                            + "  $_ = null;"
                                            + "}");
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}

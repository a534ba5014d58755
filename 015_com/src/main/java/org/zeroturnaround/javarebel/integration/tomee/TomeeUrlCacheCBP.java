/*
 * Changes the no-argument createCacheDir so that each deleteDir call it makes is skipped when the
 * directory's path contains a fixed marker substring. Paths without the marker are deleted as
 * before.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TomeeUrlCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The empty CtClass array selects the overload with no parameters; other createCacheDir
        // overloads are left untouched.
        ctClass.getDeclaredMethod("createCacheDir", new CtClass[]{}).instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("deleteDir".equals(m.getMethodName())) {
                    // $1 is the directory passed to deleteDir, and the substring test uses its raw
                    // path string.
                    m.replace(
                            "if (!$1.getPath().contains(\"jrebel-temp\")) {" +
                            "  $proceed($$);" +
                            "}");
                }
            }
        });
    }
}

/*
 * Patches a Byte Buddy class injector: each defineClass call in its inject method, or in injectRaw
 * when inject is absent, first tries BuilderContext.defineAndBind and proceeds normally only on
 * null. First it makes sure the nested AccessibleObjectMirrorCBP is registered. That processor
 * excludes Byte Buddy's mirror AccessibleObject class from being managed and adds a volatile
 * reflective Member field to it unless a matching field is already there.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassInjectorUsingCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
        // Calling init loads the nested class, so its static block registers the filter and
        // processor; a static initializer runs at most once, so repeated calls add nothing.
        AccessibleObjectMirrorCBP.init();

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage(BuilderContext.class.getName());

        // fall back to injectRaw when there is no inject method
        CtMethod method = JavassistUtil.getDeclaredMethod(ctc, "inject");
        if (method == null) {
            method = JavassistUtil.getDeclaredMethod(ctc, "injectRaw");
        }
        // Classes declaring neither method are left unchanged.
        if (method == null) {
            return;
        }
        // $1 to $4 are handed to defineAndBind as its (ClassLoader, String, byte[],
        // ProtectionDomain) parameters, so the matched defineClass must take arguments of those
        // types in that order.
        method.instrument(CBPs.replaceMethodCall("defineClass",
                "{" +
                        "  $_ = BuilderContext.defineAndBind($1, $2, $3, $4);" +
                        "  if ($_ == null) {" +
                        "    $_ = $proceed($$);" +
                        "  }" +
                        "}"));
    }

    static class AccessibleObjectMirrorCBP extends JavassistClassBytecodeProcessor {
        static {
            // Matches by name suffix, so a copy of the mirror class under another package prefix
            // is excluded as well.
            ConfigurationFactory.getInstance().addExcludeManagedFilter(new ClassIdentityFilter() {
                @Override
                public boolean matches(ClassLoader cl, String clazz) {
                    return clazz.endsWith("net.bytebuddy.mirror.AccessibleObject");
                }
            });
            IntegrationFactory.getInstance().addIntegrationProcessor("*net.bytebuddy.mirror.AccessibleObject", new AccessibleObjectMirrorCBP());
        }

        private AccessibleObjectMirrorCBP() {
        }

        // triggers the static registration above
        static void init() {
        }

        @Override
        public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
            // Any field whose name ends in urMem, including a jrCurMem added earlier, stops the
            // addition, so the field is never added twice.
            boolean addField = true;
            for (CtField f : ctc.getDeclaredFields()) {
                if (f.getName().endsWith("urMem")) {
                    addField = false;
                }
            }
            if (addField) {
                ctc.addField(CtField.make(
                        "private volatile java.lang.reflect.Member jrCurMem = null;",
                        ctc));
            }
        }
    }

}

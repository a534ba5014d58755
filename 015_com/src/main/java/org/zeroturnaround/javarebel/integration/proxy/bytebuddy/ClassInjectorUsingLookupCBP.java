/*
 * Patches Byte Buddy's MethodHandles.Lookup-based injector so the classes it defines go through
 * BuilderContext.defineAndBind. The define call itself only gets bytes, so the injector's loop
 * over its class map is patched too: each iterator next() stores the current class name in the
 * local jrClassName. The replaced defineClass or invoke call then passes that name on. An added
 * jrGetClassName turns a map key into a name: a String key for injectRaw, a TypeDescription for
 * inject.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassInjectorUsingLookupCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("java.util");
        cp.importPackage(BuilderContext.class.getName());

        String mname;
        // injectRaw takes class names, inject takes type descriptions
        if (JavassistUtil.hasDeclaredMethod(ctc, "injectRaw")) {
            ctc.addMethod(CtNewMethod.make("private String jrGetClassName(Object entryKey) {" +
                    "  return (String) entryKey;" +
                    "}", ctc));
            mname = "injectRaw";
        }
        else {
            // For example, net.bytebuddy.dynamic.loading becomes net.bytebuddy.description.type,
            // so TypeDescription in the helper's cast resolves.
            String neighborPackage = ctc.getPackageName().replace("dynamic.loading", "description.type");
            cp.importPackage(neighborPackage);
            ctc.addMethod(CtNewMethod.make("private String jrGetClassName(Object entryKey) {" +
                    "  return ((TypeDescription) entryKey).getName();" +
                    "}", ctc));
            mname = "inject";
        }
        CtMethod method = ctc.getDeclaredMethod(mname);

        method.addLocalVariable("jrClassName", cp.get(String.class.getName()));
        // The added local must be assigned before any read, and resetting it on entry keeps each
        // call independent of the last.
        method.insertBefore("jrClassName = null;");
        patchInjectMethod(method);
    }

    private void patchInjectMethod(final CtMethod method) throws CannotCompileException {
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall methodCall) throws CannotCompileException {
                String mname = methodCall.getMethodName();
                // A signature starting with a Set parameter means the loop yields names directly,
                // so next() returns the String; otherwise it returns a Map.Entry whose key
                // jrGetClassName converts.
                boolean isOldVersion = method.getSignature().startsWith("(Ljava/util/Set;");
                // Only next() on an Iterator type is captured; other next calls are left as they
                // are.
                if ("next".equals(mname) && methodCall.getClassName().contains("Iterator")) {
                    methodCall.replace("$_ = $proceed($$);" +
                            "jrClassName = " + (isOldVersion ? "(String) $_;" : "jrGetClassName(((Map$Entry) $_).getKey());"));
                }
                // For both calls the first argument is cast to MethodHandles.Lookup and the second
                // supplies the bytes; for invoke that argument is an array whose first element
                // holds them. A null loader from the lookup class, the bootstrap loader, is
                // replaced by the system class loader before defining.
                if ("defineClass".equals(mname) || "invoke".equals(mname)) {
                    methodCall.replace(
                            "Class k = ((java.lang.invoke.MethodHandles$Lookup)$1).lookupClass();" +
                                    "ClassLoader cl = k.getClassLoader();" + 
                                    "if (cl == null)" +
                                    "   cl = MiscUtil.getSystemClassLoader();" + 
                                    "$_ = BuilderContext.defineAndBind(cl," +
                                    " jrClassName, (byte[]) $2" + ("invoke".equals(mname) ? "[0]" : "") + ", k.getProtectionDomain());" +
                                    "if ($_ == null) {" +
                                    "  $_ = $proceed($$);" +
                                    "}");
                }
            }
        });
    }

}

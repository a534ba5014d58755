/*
 * Patches Weld's class transformer so that annotated types of reloaded classes replace stale
 * cached ones. updateLookupTable and getEnhancedAnnotatedType get code appended after their body.
 * When the cached result reports hasChanged, that code overwrites or evicts the cache entry and
 * returns the fresh type. cleanupAfterBoot is rewritten so that its cache clearing evicts only
 * classes the reloader does not treat as reloadable, which keeps reloadable types cached after
 * boot.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Map;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Package imports are required for instrument methods.
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.jboss.weld.annotated.slim");
        // Also imports the packages the class itself uses, so simple names from its own
        // dependencies resolve in the inserted code.
        JavassistUtil.importUsedPackage(cp, ctClass);

        // $_ is the value about to be returned and $1 the type passed in. Example: the table holds
        // stale type A for an identifier and type B with that identifier arrives. If A differs
        // from B and A reports hasChanged, the entry is overwritten with B and B is returned
        // instead of A.
        ctClass.getDeclaredMethod("updateLookupTable").insertAfter(
                "if($_ != $1 && $_ instanceof JrSlimAnnotatedType && ((JrSlimAnnotatedType)$_).hasChanged()){"
                + "  LoggerFactory.getLogger(\"Weld2\").trace(\"Replaced changed {} with {}\" , MiscUtil.identityToString($_), MiscUtil.identityToString($1));"
                + "  slimAnnotatedTypesById.put($1.getIdentifier(), $1);"
                + "  $_ = $1;"
                + "}");

        // The cache field is either a Map or another cache type, and this decides the eviction
        // call: remove for a Map, invalidate otherwise.
        final boolean isMap = ctClass.getDeclaredField("enhancedAnnotatedTypes").getType().subtypeOf(cp.get(Map.class.getName()));
        // After eviction the method calls itself with the same arguments ($$), so the lookup
        // misses and a fresh enhanced type is built and cached.
        ctClass.getDeclaredMethod("getEnhancedAnnotatedType", cp.get(new String[]{"org.jboss.weld.annotated.slim.SlimAnnotatedType"})).insertAfter(
                "if ($_ instanceof " + JrEnhancedAnnotatedType.class.getName() + " && (("+JrEnhancedAnnotatedType.class.getName()+")$_).hasChanged()) {"
                + "  enhancedAnnotatedTypes." + (isMap ? "remove" : "invalidate") + "($1);"
                + "  $_ = getEnhancedAnnotatedType($$);"
                + "}");

        // Cache cleanup after boot only drops entries of non-reloadable classes
        ctClass.getDeclaredMethod("cleanupAfterBoot").instrument(new ExprEditor() {

            // Set when the method reads enhancedAnnotatedTypes, so only the next invalidateAll or
            // clear call after that read is rewritten; this relies on the read preceding the call
            // in the method body.
            boolean skipInvalidate = false;

            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                if (f.isReader() && "enhancedAnnotatedTypes".equals(f.getFieldName())) {
                    skipInvalidate = true;
                }
            }

            @Override
            public void edit(final MethodCall m) throws CannotCompileException {
                if (skipInvalidate && "invalidateAll".equals(m.getMethodName())) {
                    skipInvalidate = false;
                    // $0 is the call target; the blanket invalidation becomes a loop over its
                    // asMap key view that invalidates only types whose Java class is not
                    // reloadable.
                    m.replace("for (Iterator it = $0.asMap().keySet().iterator();it.hasNext();){"
                            + "  AnnotatedType type = (AnnotatedType)it.next();"
                            + "  if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
                            + "    $0.invalidate(type);"
                            + "  }"
                            + "}");
                } else if (skipInvalidate && "clear".equals(m.getMethodName())) {
                    skipInvalidate = false;
                    if (isMap) {
                        // Map variant: removing through the key iterator drops the non-reloadable
                        // entries in place and keeps the rest.
                        m.replace("for (Iterator it = $0.keySet().iterator();it.hasNext();){"
                                + "  AnnotatedType type = (AnnotatedType)it.next();"
                                + "  if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
                                + "    it.remove();"
                                + "  }"
                                + "}");
                    }
                    else {
                        // Non-map variant: walks the cached enhanced types and invalidates each
                        // non-reloadable one by its slim type, the same kind of key
                        // getEnhancedAnnotatedType evicts by.
                        m.replace("for (Iterator it = $0.getAllPresentValues().iterator();it.hasNext();){"
                                + "  AnnotatedType type = (AnnotatedType)it.next();"
                                + "  if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
                                + "    $0.invalidate(((org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType)type).slim());"
                                + "  }"
                                + "}");
                    }
                }
            }
        });
    }
}

/*
 * Rewrites Weld's bean manager class at load time with Javassist so that bean metadata survives
 * reloads. process imports the packages that the injected source strings name by simple name. It
 * then adds synchronized maps and a list for interceptor, decorator and reinjectable-bean
 * metadata, and reports the Weld version from the constructors. It also makes the class implement
 * JrBeanManagerImpl and JrWeldBeanManager, hooks addBeans so replaced beans are dropped during a
 * rescan, and empties cleanupAfterBoot so boot-time caches are kept.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.javarebel.weld.JrWeldBeanManager;
import org.zeroturnaround.jrebel.weld2.helper.BeanManagerImplUtil;

public class BeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Javassist compiles the source strings added below against the pool's imported packages,
        // so simple names used in them such as Map, Collections or VersionStats only resolve if
        // their package is imported here; otherwise compilation fails with CannotCompileException.
        cp.importPackage(VersionStats.class.getName());
        cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
        cp.importPackage(FrameworkVersionDetectors.class.getName());
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.annotated.slim");
        cp.importPackage("org.jboss.weld.bean");
        cp.importPackage("org.jboss.weld.interceptor.spi.model");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.weld2");

        // Metadata for interceptors support across rescans. These are used by BeanManagerImplUtil.
        ctClass.addField(CtField.make("private Map _beansByInterceptorClassName = Collections.synchronizedMap(new HashMap());", ctClass));
        ctClass.addField(CtField.make("private Map _interceptorRegistryKeyByInterceptorClassName = Collections.synchronizedMap(new HashMap());", ctClass));
        // Metadata for decorators support across rescans. These are used by BeanManagerImplUtil.
        ctClass.addField(CtField.make("private Map _beansByDecoratorClass = Collections.synchronizedMap(new HashMap());", ctClass));
        // Metadata for jCDIs support across rescans.
        ctClass.addField(CtField.make("private final List reinjectableJCDIs = new ArrayList();", ctClass));

        // adds metrics hook to weld itself with version class
        addMetricsHook(cp, ctClass);

        // Must run after the fields above are added, since the injected accessor and registration
        // methods compile against those field names.
        addJrBeanManagerImplInterface(cp, ctClass);

        useNewBeansOnRescan(ctClass);

        // Disable cleanup after boot, if the method exists
        try {
            // Replacing the body with an empty block turns the method into a no-op;
            // NotFoundException is swallowed so Weld versions without cleanupAfterBoot are still
            // processed.
            ctClass.getDeclaredMethod("cleanupAfterBoot").setBody("{}");
        } catch (NotFoundException e) {
        }
    }

    private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        // Appends a VersionStats report to the constructors selected by the CBPs helper, so the
        // Weld version, reduced to major and minor, is reported after such a constructor body
        // completes.
        CBPs.process(cp, ctClass).insertAfterLeafCtors("new VersionStats(\"weld\","
                + "   new MajorMinorOnlyFrameworkVersion("
                + "    new org.jboss.weld.VersionDetector(getClass())  )).report();");
    }

    /**
     * Each added body refers to members of the processed class by name, such as beanResolver,
     * interceptorModelRegistry and addObserver, so those members must exist in the Weld class
     * being rewritten.
     */
    private void addJrBeanManagerImplInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // JRebel-specific controllers are exposed through the JrBeanManagerImpl interface
        ctClass.addInterface(cp.get(JrBeanManagerImpl.class.getName()));

        ctClass.addMethod(CtMethod.make("public List getReinjectableJCDIs() {"
                + "  return reinjectableJCDIs;"
                + "}", ctClass));
        // Clears all four resolvers so that lookups made after a rescan are recomputed rather than
        // served from cached results.
        ctClass.addMethod(CtNewMethod.make("public void jrClearResolverCaches() {"
                + "  beanResolver.clear();"
                + "   decoratorResolver.clear();"
                + "   interceptorResolver.clear();"
                + "   nameBasedResolver.clear();"
                + " }", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorModelRegistry(Class key) {"
                + "  Object key = _interceptorRegistryKeyByInterceptorClassName.get(key);"
                + "  if (key != null && interceptorModelRegistry.containsKey(key)) {"
                + "    interceptorModelRegistry.remove(key);"
                + "   }"
                + "}", ctClass));
        // Passes the two interceptor maps added above to BeanManagerImplUtil, which fills them;
        // getBeansByInterceptorClassName later returns the same map instance.
        ctClass.addMethod(CtNewMethod.make("public void registerInterceptorModel(Object beanType, InterceptionModel model) {"
                + "  " + BeanManagerImplUtil.class.getName() + ".registerInterceptorModel(beanType, model, _beansByInterceptorClassName, _interceptorRegistryKeyByInterceptorClassName);"
                + "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void registerDecorators(Object bean, List decorators) {"
                + "  " + BeanManagerImplUtil.class.getName() + ".registerDecorators(bean, decorators, _beansByDecoratorClass);"
                + "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public Map getBeansByInterceptorClassName() {"
                + "  return _beansByInterceptorClassName;"
                + "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public Map getBeansByDecoratorClass() {"
                + "  return _beansByDecoratorClass;"
                + "}", ctClass));
        // The observer is added only when Weld's Observers check says it is enabled for this
        // manager, and initialize() runs before addObserver, so the observer is initialized by the
        // time it is added.
        ctClass.addMethod(CtNewMethod.make("public void jrAddObserver(org.jboss.weld.bootstrap.ObserverInitializationContext observerInitializer) {"
                + "  if (org.jboss.weld.util.Observers.isObserverMethodEnabled(observerInitializer.getObserver(), this)) {"
                + "    observerInitializer.initialize();"
                + "    addObserver(observerInitializer.getObserver());"
                + "  }"
                + "}", ctClass));

        // Methods related to JrWeldBeanManager
        ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));
        // Weld2Reloader.getInstance may return null for this manager, in which case the rescan
        // request does nothing.
        ctClass.addMethod(CtNewMethod.make("public void jrRescan() {"
                + "  Weld2Reloader reloader = Weld2Reloader.getInstance(this);"
                + "  if (reloader != null) {"
                + "    reloader.doWeldRescan();"
                + "  }"
                + "}", ctClass));

        // Imports the packages from the existing isBeanEnabled signature so that the cast to Bean
        // in the Object overload below resolves; the overload only casts and forwards to the typed
        // method.
        JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("isBeanEnabled"));
        ctClass.addMethod(CtMethod.make("public boolean isBeanEnabled(Object bean) {"
                + "  return isBeanEnabled((Bean) bean);"
                + "}", ctClass));
    }

    /**
     * While a rescan is active, removes the beans that are being replaced from the bean collections
     * before new beans are added.
     */
    private void useNewBeansOnRescan(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The field names differ between Weld versions, so one existing name is resolved from each
        // candidate pair and spliced into the inserted source.
        String beansField1 = JavassistUtil.getFirstExistingField(ctClass, new String[]{"enabledBeans", "beans"}).getName();
        String beansField2 = JavassistUtil.getFirstExistingField(ctClass, new String[]{"sharedBeans", "transitiveBeans"}).getName();
        // The registry comes from a declared registry field when the class has one, and from the
        // service registry otherwise; in both cases it is cast to
        // JrSpecializationAndEnablementRegistry for BeanManagerImplUtil.
        String registry = "(" + JrSpecializationAndEnablementRegistry.class.getName() + ")" + (JavassistUtil.hasDeclaredField(ctClass, "registry") ? "registry" : "getServices().get(org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry.class)");
        // Runs at the start of addBeans, before Weld adds the incoming beans ($1). Outside the
        // weld-beforeRequest monitor nothing is removed, and an empty result from getBeansToRemove
        // leaves the collections untouched. The same set is removed from beanSet and both resolved
        // collections so the three stay consistent.
        ctClass.getDeclaredMethod("addBeans").insertBefore(
                 "{"
                + "  if (MonitorUtil.isActive(\"weld-beforeRequest\")) {"
                + "    Set beansToRemove = "+BeanManagerImplUtil.class.getName()+".getBeansToRemove("+registry+", beanSet, $1);"
                + "    if (!beansToRemove.isEmpty()) {"
                + "      this.beanSet.removeAll(beansToRemove);"
                + "      this."+beansField1+".removeAll(beansToRemove);"
                + "      this."+beansField2+".removeAll(beansToRemove);"
                + "    }"
                + "  }"
                + "}");
    }

}

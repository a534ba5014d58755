/*
 * Extends Weld's default injector so that its injection metadata can be rebuilt after the bean
 * class changes. The constructor is patched to use the latest enhanced type. For reloadable
 * classes only, it also keeps the type, bean and bean manager it received. Before each inject call
 * the kept type is swapped for its latest version; if that changes it, jrReload recomputes the
 * injectable fields and initializer methods from the kept references.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.injection.producer.JrInjector;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        // Package imports are required for instrument methods.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.jboss.weld.manager");
        cp.importPackage("org.jboss.weld.injection");
        cp.importPackage("java.util.concurrent.atomic");
        cp.importPackage("org.jboss.weld.annotated.enhanced");
        cp.importPackage("org.jboss.weld.annotated.slim");
        cp.importPackage("org.jboss.weld.util");

        // we need extra constructor parameters, so we find this constructor
        CtConstructor c = null;
        // The three-argument constructor is looked up with the jakarta Bean type first and with
        // the javax one if that fails; a NotFoundException from the second lookup propagates out
        // of process.
        try {
            c = ctClass.getDeclaredConstructor(
                    cp.get(new String[] { "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
                            "jakarta.enterprise.inject.spi.Bean", "org.jboss.weld.manager.BeanManagerImpl" }));
        } catch (NotFoundException e1) {
            c = ctClass.getDeclaredConstructor(
                    cp.get(new String[] { "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
                        "javax.enterprise.inject.spi.Bean", "org.jboss.weld.manager.BeanManagerImpl" }));
        }

        // import Bean package
        CtClass beanType = c.getParameterTypes()[1];
        // The package of the Bean parameter, whichever namespace matched, is imported so that the
        // simple name Bean in the _bean field declaration resolves.
        String beanClassPackage = beanType.getPackageName();
        cp.importPackage(beanClassPackage);

        // prepare necessary resources
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
        ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
        // Time of the last metadata rebuild; jrReload compares it against CHECK_INTERVAL to
        // throttle rebuilds.
        ctClass.addField(CtField.make("private volatile long lastCheck = System.currentTimeMillis();", ctClass));

        // Lets the next jrReload bypass the interval check; inject sets it when it sees a new type
        // version.
        ctClass.addField(CtField.make("private AtomicBoolean _needsReload = new AtomicBoolean();", ctClass));
        ctClass.addField(CtField.make("private EnhancedAnnotatedType _type = null;", ctClass));
        // These references stay null for classes that are not reloadable, which makes the check
        // before inject a no-op for them.
        ctClass.addField(CtField.make("private Bean _bean = null;", ctClass));
        ctClass.addField(CtField.make("private BeanManagerImpl _beanManager = null;", ctClass));

        // use the latest enhanced type and keep references for reloadable classes
        c.insertBefore("$1 = ((JrEnhancedAnnotatedType)$1).getLatest();");
        // Runs after the constructor body, with $1 already replaced by the latest type in the line
        // above.
        c.insertAfter("{ if (ReloaderFactory.getInstance().isReloadableClass($1.getJavaClass())) {"
                + "   _type = $1;"
                + "   _bean = $2;"
                + "   _beanManager = $3;"
                + " }"
                + "}");

        // add jrReload() from JrInjector
        implementJrInjector(cp, ctClass);

        CtMethod injectMethod = null;
        try {
            CtClass[] injectParameterTypes = {
                  cp.get(Object.class.getName()),
                  cp.get("javax.enterprise.context.spi.CreationalContext"),
                  cp.get(BeanManagerImpl.class.getName())
            };
            injectMethod = ctClass.getDeclaredMethod("inject", injectParameterTypes);
        } catch (NotFoundException e) {
            // Fallback when the three-argument signature is absent: Javassist returns a declared
            // method named inject whatever its parameters.
            injectMethod = ctClass.getDeclaredMethod("inject");
        }

        // reload if the enhanced type has been replaced
        injectMethod.insertBefore("{ if (_type != null) {"
               + "   JrEnhancedAnnotatedType _oldType = null;"
               + "   if (_type instanceof JrEnhancedAnnotatedType) {"
               + "     _oldType = _type;"
               + "     _type = ((JrEnhancedAnnotatedType)_type).getLatest();"
               + "   }"
               + "   if (_oldType != _type) {"
               + "     _needsReload.set(true);"
               + "     jrReload();"
               + "   }"
               + "  }"
               + "}");
    }

    /**
     * jrReload reads CHECK_INTERVAL, lastCheck, _needsReload and the three kept references, which
     * are the fields added in process, so this must run after they are added.
     */
    public void implementJrInjector(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // re-reads injectable fields and initializer methods, at most once per check interval unless forced
        ctClass.addInterface(cp.get(JrInjector.class.getName()));
        // Returns early only while the interval has not elapsed and no forced reload is pending.
        // Example: with CHECK_INTERVAL 5000 and lastCheck 10000, a call at 12000 sees 15000 >
        // 12000 and returns unless _needsReload was true, which getAndSet also resets; at 16000
        // the rebuild runs. lastCheck is updated in finally, so a failed rebuild still starts a
        // new interval.
        ctClass.addMethod(CtNewMethod.make("public void jrReload() {"
                + "  if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis() && !_needsReload.getAndSet(false)) {"
                + "    return;" + "  }"
                + "  StopWatch sw = jrLogger.createStopWatch(\"WeldInjectorReload\");"
                + "  try {"
                + "    jrLogger.trace(\"Reloading injector metadata for {} with type {}\", $0, _type); "
                + "    this.injectableFields = InjectionPointFactory.instance().getFieldInjectionPoints(_bean, _type, _beanManager);"
                + "    this.initializerMethods = BeanMethods.getInitializerMethods(_bean, _type, _beanManager);"
                + "  } finally {"
                + "    if (sw != null)      sw.stop();"
                + "    lastCheck = System.currentTimeMillis();"
                + "  }"
                + "}", ctClass));
    }
}

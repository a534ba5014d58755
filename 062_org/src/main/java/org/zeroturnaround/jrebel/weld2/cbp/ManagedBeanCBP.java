/*
 * Rewrites a Weld managed-bean class with Javassist so that a live bean can follow changes to its
 * Java class. Each constructor that calls super registers the bean as a hierarchy reload listener
 * for its type and records the producer class. After that, onClassEvent only marks the bean dirty,
 * and a later jrReload loads a new annotated type and passes it to reloadTypeInfo. reloadTypeInfo
 * refreshes attributes, id, qualifiers and producer, then reports the bean to Weld2Reloader. The
 * patched create records every instance it returns, with its creational context, in _instances,
 * and jrReinject walks that map to run injection again on those instances.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.bean.JrCommonBean;
import org.jboss.weld.bean.JrManagedBeanContext;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.weld.JrRIBean;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class ManagedBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		// The generated source below uses short names such as Logger, Map, BeanAttributes and
		// ClassReloadRegistry, so these packages must be imported into the pool before the first
		// CtField.make or CtNewMethod.make call.
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");
		cp.importPackage("org.jboss.weld.annotated.slim");
		cp.importPackage("org.jboss.weld.bean");
		cp.importPackage("org.jboss.weld.bean.attributes");
		cp.importPackage("org.jboss.weld.bean.proxy");
		cp.importPackage("org.jboss.weld.injection.producer");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
		JavassistUtil.importUsedPackage(cp, ctClass);

		// The methods generated further down provide the implementations these two interfaces
		// require.
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		ctClass.addInterface(cp.get(JrReloadable.class.getName()));

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
		// Keys are bean instances held in a WeakIdentityHashMap, so they are compared by identity;
		// values are JrManagedBeanContext objects wrapping the creational context given to create.
		// The map is synchronized, but iterating it still needs the lock that jrReinject takes.
		ctClass.addField(CtField.make("private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
		ctClass.addField(CtField.make("private final Class jrOriginalProducerClass;", ctClass));

		CtConstructor[] cs = ctClass.getDeclaredConstructors();
		for (int i = 0; i < cs.length; i++) {
			// A constructor that delegates with this(...) ends up in exactly one super-calling
			// constructor, so patching only these registers each bean once and assigns the final
			// jrOriginalProducerClass once.
			if (cs[i].callsSuper()) {
				// Runs after the constructor body, when this.type and the producer are already
				// set.
				cs[i].insertAfter("ClassReloadRegistry.getInstance().addHierarchyReloadListener(this.type, " + WeakUtil.class.getName() + ".weak($0));" +
                        "jrOriginalProducerClass = getProducer().getClass();");
			}
		}

		// Old qualifiers are read before jrUpdateAttributes so they can be compared with the new
		// ones, and the id is recomputed only when the runtime class's simple name is exactly
		// ManagedBean. The instantiator's toString is compared before and after the producer is
		// rebuilt, with an empty string for producers that are not BasicInjectionTarget, so two
		// such producers count as unchanged. When it differs, the bean is cleared from the bean
		// store, and a failure there is only logged so Weld2Reloader is still told.
		ctClass.addMethod(CtNewMethod.make("private void reloadTypeInfo(" + EnhancedAnnotatedType.class.getName() + " annotatedType) {" +
						"  if (this instanceof " + JrCommonBean.class.getName() + ") {" +
						"    Set oldQualifiers = getQualifiers();" +
						"    BeanAttributes attributes = BeanAttributesFactory.forBean(annotatedType, beanManager);" +
						"    " + JrCommonBean.class.getName() + " jrCommonBean = (" + JrCommonBean.class.getName() + ")this;" +
						"    jrCommonBean.jrUpdateAttributes(attributes); " +
						" if (this.getClass().getSimpleName().equals(\"ManagedBean\")) {" +
						"      jrCommonBean.jrUpdateId(" + getCreateIdMethodCall(ctClass) + "); " +
						"    }" +
						"    if (this.isSpecializing()) {" +
						"      this.postSpecialize();" +
						"    }" +
						"    if (!oldQualifiers.equals(getQualifiers())) {" +
						"      jrLogger.info(\"Qualifiers changed of {} from {}\", this, oldQualifiers);" +
						"      " + Weld2BeanReloadHelper.class.getName() + ".markInjectionPointDirty(this, oldQualifiers);" +
						"    }" +
						"  }" +
						"  this.enhancedAnnotatedItem = annotatedType;" +
						"  this.annotatedType = annotatedType.slim();" +
						"  this.initType();" +
						"  String constructorOld = (getProducer() instanceof BasicInjectionTarget) ? ((BasicInjectionTarget)getProducer()).getInstantiator().toString() : \"\";" +
						"  setProducer(beanManager.getLocalInjectionTargetFactory(getEnhancedAnnotated()).createInjectionTarget(getEnhancedAnnotated(), this, false));" +
						"  String constructorNew = (getProducer() instanceof BasicInjectionTarget) ? ((BasicInjectionTarget)getProducer()).getInstantiator().toString() : \"\";" +
						"  if (!constructorOld.equals(constructorNew)) {" +
						"    try {" +
						"      ((" + JrRIBean.class.getName() + ")this).jrCleanupFromBeanStore();" +
						"    }catch (Exception e) {" +
						"      jrLogger.warn(\"Cleanup failed {}\", e.getMessage(), e);" +
						"    }" +
						"  }" +
						"  " + Weld2Reloader.class.getName() + ".managedBeanChanged(this);" +
						"}", ctClass));
		
		// Reruns the producer's inject on each tracked instance while holding the map lock.
		// ctx.enter and the exit in finally bracket each call, so the context is left even when
		// inject throws. A failure on one instance is logged at info and the loop goes on; only
		// errors outside the per-instance block reach the outer catch.
		ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
						"  try {" +
						"    synchronized(_instances) {" +
						"      for (Iterator i = _instances.entrySet().iterator(); i.hasNext(); ) {" +
						"        Map$Entry me = (Map$Entry) i.next();" +
						"        Object o = me.getKey();" +
						"        " + JrManagedBeanContext.class.getName() + " ctx = (" + JrManagedBeanContext.class.getName() + ") me.getValue();" +
						"        CreationalContext cc = (CreationalContext) ctx.getCreationalContext();" +
						"        ctx.enter();" +
						"        try {" +
						"          getProducer().inject(o, cc);" +
						"        } catch (Exception e) {" +
						"          jrLogger.info(\"Inject/PostConstruct failed on '\" + $0 + \"' [\" + $0.type + \"] maybe wrong context, scope: \", e);" +
						"        } finally {" +
						"          ctx.exit();" +
						"        }" +						
						"      }" +
						"    }" +
						"    jrLogger.info(\"Reinjected references to '\" + this + \"' [\" + this.type + \"]\");" +
						"  }" +
						"  catch (Exception e) {" +
						"    jrLogger.errorEcho(\"Failed to inject references to '\" + $0 + \"' [\" + $0.type + \"]\", e);" +
						"  }" +
						"}", ctClass));
		// Adds the _isDirty flag and the jrReload, jrIsDirty and jrMarkDirty methods.
		addJrReloadableInterface(cp, ctClass);

		// The listener priority is ClassEventListener.PRIORITY_DEFAULT plus 10000.
		ctClass.addMethod(CtNewMethod.make("public int priority() {" +
						"  return ClassEventListener.PRIORITY_DEFAULT + 10000;" +
						"}", ctClass));

		// Only EVENT_RELOADED and EVENT_DEPENDENCY_RELOADED mark the bean dirty through
		// Weld2BeanReloadHelper; other events are just logged, and the reload itself is left to
		// jrReload.
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
						"  if (eventType != ClassEventListener.EVENT_RELOADED"+
                        " && eventType != ClassEventListener.EVENT_DEPENDENCY_RELOADED) {" +
						"    jrLogger.info(\"Class load/reload event on {}, but ignored.\", clazz.getSimpleName());" +
						"    return; " +
						"  }" +
						"  jrLogger.info(\"Class reload event on {}\", clazz.getSimpleName());"+						
						"  " + Weld2BeanReloadHelper.class.getName() + ".markDirty(this);" +
						"}", ctClass));

		// $_ is the instance create returns and $1 its first argument, the creational context.
		// insertAfter runs only when create returns normally, so failed creations are never
		// tracked.
		ctClass.getDeclaredMethod("create").insertAfter("{" +
				"  _instances.put($_, new " + JrManagedBeanContext.class.getName() + "($1));" +
				"}");
	}

	/**
	 * In the non-2.0 form, attributes is not a field but the local variable declared in
	 * reloadTypeInfo, so this string is valid only inside that method.
	 */
	private String getCreateIdMethodCall(CtClass ctClass) throws NotFoundException {
		return isWeld20(ctClass) ?
				"CommonBean.BEAN_ID_PREFIX + BEAN_ID_SEPARATOR + beanManager.getId() + BEAN_ID_SEPARATOR + createId(org.jboss.weld.bean.ManagedBean.class.getSimpleName(), annotatedType)"
				: "createId(attributes, annotatedType)";
	}

	/**
	 * jrMarkDirty sets the flag, and jrReload clears it only after reloadTypeInfo returns, so a
	 * reload that throws leaves the bean dirty.
	 */
	private void addJrReloadableInterface(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
		ctClass.addField(CtField.make("private boolean _isDirty = false;", ctClass));
		// The new type is loaded for the same class and bean manager, with the BDA id taken from
		// the current annotated type's identifier, which is cast to AnnotatedTypeIdentifier.
		ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
						"  " + Class.class.getName() + " t = this.type;" +
						"  " + BeanManagerImpl.class.getName() + " bm = this.beanManager;" +
						"  " + EnhancedAnnotatedType.class.getName() + " newType = " + Weld2BeanReloadHelper.class.getName() + ".loadEnhancedAnnotationType(t, bm, ((AnnotatedTypeIdentifier)annotatedType.getIdentifier()).getBdaId());" +
						"  this.reloadTypeInfo(newType);" +
						"  _isDirty = false;" +
						"}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() {" +
				"  return _isDirty;" +
				"}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public void jrMarkDirty() {" +
				"  _isDirty = true;"+
				"}", ctClass));
	}

	/**
	 * Weld 2.0 is recognized by a createId declared on this class that returns String. Without any
	 * declared createId, the RuntimeException stops processing of the class.
	 */
	private boolean isWeld20(CtClass ctClass) {
		try {
			CtMethod method = ctClass.getDeclaredMethod("createId");
			return method.getReturnType().getName().equals(String.class.getName());
		}
		catch (NotFoundException e) {
			throw new RuntimeException("Unknown Weld version detected: no method crateId");
		}
	}
}

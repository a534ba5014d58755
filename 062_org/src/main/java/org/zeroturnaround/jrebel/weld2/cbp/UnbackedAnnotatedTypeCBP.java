/*
 * Patches Weld's unbacked annotated type so it can hand out a fresh copy once its Java class has
 * been reloaded. Constructors that call super record the creation time and the source type, store
 * the cache when a constructor takes a SharedObjectCache, and register the class with
 * ClassReloadRegistry. getLatest checks for changes since that time and, if any, rebuilds the type
 * from the same source and identifier.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UnbackedAnnotatedTypeCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
	/**
	 * Set at the start of each process call and read by implementJrSlimAnnotatedType, which must
	 * therefore run after it for the same class.
	 */
	private boolean hasSharedObjectCache;

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
		cp.importPackage("org.jboss.weld.resources");
		cp.importPackage("org.jboss.weld.annotated.slim");
		cp.importPackage("org.jboss.weld.annotated.slim.unbacked");
		JavassistUtil.importUsedPackage(cp, ctClass);

		hasSharedObjectCache = hasSharedObjectCache(ctClass);

		ctClass.addField(CtField.make("private long _creationTimestamp = 0L;", ctClass));
		ctClass.addField(CtField.make("private final AnnotatedType _source;", ctClass));
		if (hasSharedObjectCache)
			ctClass.addField(CtField.make("private final org.jboss.weld.resources.SharedObjectCache _sharedObjectCache;", ctClass));

		for (CtConstructor c: ctClass.getDeclaredConstructors()) {
			if (c.callsSuper()) {
				// The timestamp is taken after the constructor body, so only reloads after
				// construction count as changes to this instance.
				c.insertAfter("_creationTimestamp = System.currentTimeMillis();" +
						"_source = source;" +
						(hasSharedObjectCache ? "_sharedObjectCache = cache;" : "") +
						"ClassReloadRegistry.getInstance().addClass(this.javaClass);");
			}
		}

		implementJrSlimAnnotatedType(cp, ctClass);
	}

	public void implementJrSlimAnnotatedType(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException{
		ctClass.addInterface(cp.get(JrSlimAnnotatedType.class.getName()));

		ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() {" +
				"  return ClassReloadRegistry.getInstance().hasChanged(this.javaClass, this._creationTimestamp); " +
				"};", ctClass));
		
		// checkAndReload runs first so a pending class change is applied before hasChanged looks
		// at it; when nothing changed, the same instance is returned.
		ctClass.addMethod(CtNewMethod.make("public SlimAnnotatedType getLatest() {" +
				"ReloaderFactory.getInstance().checkAndReload(this.javaClass); if (hasChanged()) {" + 
				"  "+JR_LOG+".trace(\"Reloading UnbackedAnnotatedType for \" + this.javaClass);" +
				(hasSharedObjectCache ? "_sharedObjectCache.cleanup();" : "") +
				"  return new UnbackedAnnotatedType(_source, identifier" + (hasSharedObjectCache ? ", _sharedObjectCache" : "") + ");" +
				"} else {" +
				"  return this;" +
				"}" +
				"}", ctClass));
	}

	/**
	 * Any declared constructor whose descriptor mentions SharedObjectCache decides both the extra
	 * field and the extra constructor argument used in getLatest.
	 */
	private static boolean hasSharedObjectCache(CtClass ctClass) {
		for (CtConstructor c: ctClass.getDeclaredConstructors()) {
			if (c.getSignature().contains("SharedObjectCache")) {
				return true;
			}
		}
		return false;
	}
}

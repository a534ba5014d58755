/*
 * Turns off the Spring Loaded agent when its classes can be found through the system class loader.
 * It sets the preprocessor's static disabled field, swaps the agent's static transformer field for
 * a NoOpClassTransformer, and removes the old transformer from the agent's Instrumentation. If the
 * classes are missing, it returns without doing anything. A missing field or an access failure is
 * only logged at debug level.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class SpringLoadedDisabler  {

	protected static final Logger2 log = Logger2.getLogger("Core");

	/**
	 * The probe touches ClassFileTransformer, so runtimes without java.lang.instrument return
	 * before disableSpringLoaded runs, since its code uses those types.
	 */
	public static void disableSpringLoadedIfPresent() {
		try {
			// Throws NoClassDefFoundError when java.lang.instrument is not available
			java.lang.instrument.ClassFileTransformer.class.getName();
		} catch (NoClassDefFoundError e) {
			return;
		}

		disableSpringLoaded();
	}

	public static void disableSpringLoaded() {
		Class<?> preProcessorClass;
		Class<?> agentClass;
		NoOpClassTransformer noopTransformer = new NoOpClassTransformer();
		try {
			// Both classes are looked up without initializing them.
			preProcessorClass = Class.forName("org.springsource.loaded.agent.SpringLoadedPreProcessor", false, ClassLoader.getSystemClassLoader());
			agentClass = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return;
		}

		log.infoToConsole("Spring Loaded agent detected... disabling it");
		try {
			Field f = preProcessorClass.getDeclaredField("disabled");
			f.set(null, true);
			Field f1 = ReflectionUtil.getDeclaredField(agentClass, "transformer");
			Object oldTransformer = f1.get(null);
			f1.set(null, noopTransformer);
			Object inst = ReflectionUtil.getFieldValue(agentClass, "instrumentation");
			// Removal needs both the agent's Instrumentation and the previous transformer; if
			// either is null, removal is skipped. The no-op transformer is only stored in the
			// field and is never registered.
			if (inst != null && oldTransformer != null) {
				log.debug("Removed Spring Loaded ClassFileTransformer");
				((Instrumentation) inst).removeTransformer((ClassFileTransformer) oldTransformer);
			}
		} catch (NoSuchFieldException e) {
			log.debug("Spring Loaded agent disabling failed with ", e);
		} catch (IllegalAccessException e) {
			log.debug("Spring Loaded agent disabling failed with ", e);
		}
	}
}

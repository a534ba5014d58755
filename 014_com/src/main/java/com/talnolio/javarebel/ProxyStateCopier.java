/*
 * Copies static field values into a proxy class from the nearest ancestor module that can load a
 * class under the proxy's mangled name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * This class handles state transfer for
 * special proxy classes.
 */
public class ProxyStateCopier {

	public static void copySpecialProxyState(Class<?> clazz) {
		Module module = ReloadRegistry.getDefiningModule(clazz);
		Class<?> original = null;
		//Find original class
		if (module != null) {
			// Walks up parent modules until one loads the mangled name. If the chain ends first,
			// original stays null and nothing is copied.
			do {
				module = module.getParent();
				if (module == null) {
					break;
				}
				original = module.loadFromLoader(module.mangleClassName(clazz));
			} while (original == null);
		}
		// Copy static fields to current proxy class.
		if (original != null) {
			for (Field f: clazz.getDeclaredFields()) {
				f.setAccessible(true);
				// Only static fields are copied, read and written with a null instance. A field
				// missing from the original is reported as IllegalStateException, while any other
				// failure skips just that field.
				if (AccessFlags.isStatic(f.getModifiers())) {
					try {
						Field originalField = original.getDeclaredField(f.getName());
						originalField.setAccessible(true);
						Object originalValue = originalField.get(null);
						f.set(null, originalValue);
					} catch (NoSuchFieldException e) {
						throw new IllegalStateException("Special proxy class was not supposed to have changed!");
					} catch (Exception e) {
					}
				}
			}
		}
	}
}

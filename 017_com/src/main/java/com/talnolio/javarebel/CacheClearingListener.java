package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class CacheClearingListener implements ClassEventListener {

	/**
	 * Removes the cached constructors for the class and clears the JDK's cached no-arg
	 * constructor, so the next lookup sees the new version.
	 */
	public void onClassEvent(int eventType, Class clazz) {
      // cleanup the global per-class type cache whenever a clazz is updated/removed
      ReflectionHelper3.globalClassToConstructorCache.remove(clazz);
      if (ReflectionHelper3.cachedConstructorField!=null) {
    	try {
    	  // also reset the JVM-level Class.cachedConstructor cache
		  ReflectionHelper3.cachedConstructorField.set(clazz, null);
		} catch (Exception e) {
			// Reflection failures here are passed to Diagnostics rather than ignored.
			Diagnostics.logAndRethrow(e);
		}
      }
	}
	
	/**
	 * Integer.MAX_VALUE is the largest int, so no listener can report a higher priority.
	 */
	public int priority() {
		// cache clearing is top most
		return Integer.MAX_VALUE;
	}

}

package org.zeroturnaround.javarebel.jersey;

import java.util.Set;

/**
 * Adapter for {@link com.sun.jersey.server.impl.application.DeferredResourceConfig} to allow reach default classes
 * discovered during scanning.
 */
public interface JrDeferredResourceConfig {

	/**
	 * @return default classes which were discovered on deploy
	 */
	public Set<Class<?>> getDefaultClasses();

	/**
	 * @return the application class of this container.
	 */
	public Class<?> getAppClass();

	/**
	 * Called on reload to update default classes
	 */
	public void updateDefaultClasses(Set<Class<?>> defaultClasses);

	/**
	 * @return true if default classes were changed and reset the flag
	 */
	public boolean getAndResetDefaultClassesChanged();

}

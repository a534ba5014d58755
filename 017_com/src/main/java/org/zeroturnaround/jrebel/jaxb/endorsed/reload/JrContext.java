package org.zeroturnaround.jrebel.jaxb.endorsed.reload;

import java.util.Set;

/**
 * An interface which should be injected to context (JAXBContextImpl) - provides
 * accessor for ReloaderContext and which is taken to signify JavaRebel
 * instrumentation
 */
public interface JrContext {
	/**
	 * Must not return null, because contextCreated dereferences the result directly.
	 */
	JaxbContextReloader jrGetReloader();

	Set<Class<?>> jrGetBeanClasses();
}

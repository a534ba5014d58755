/*
 * Stores constructor arguments and picks a declared JAXBContextImpl constructor by argument count
 * alone, so that buildContext can later create fresh contexts from the same arguments.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.reload;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

/**
 * Simple factory class which instantiates JaxbContext using reflection - calls
 * the constructor matching the number of arguments provided on creation
 */
public class JaxbContextFactory {
	private Constructor<JAXBContextImpl> constructor;
	private Object[] args;

	@SuppressWarnings("unchecked")
	JaxbContextFactory(Object... args) {
		this.args = args;
		Constructor<JAXBContextImpl>[] constructors = (Constructor<JAXBContextImpl>[]) JAXBContextImpl.class.getDeclaredConstructors();
		for (Constructor<JAXBContextImpl> candidate : constructors) {
			// If several constructors share the count, the last one in reflection order wins; if
			// none matches, construction fails with a RuntimeException.
			if (candidate.getParameterTypes().length == this.args.length) {
				candidate.setAccessible(true);
				this.constructor = candidate;
			}
		}
		if (this.constructor == null) {
			throw new RuntimeException("No suitable constructor found");
		}
	}

	public JAXBContextImpl buildContext() throws Exception {
		return constructor.newInstance(args);
	}
}

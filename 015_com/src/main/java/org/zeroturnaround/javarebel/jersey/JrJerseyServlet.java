/*
 * Holds a Jersey servlet's registration, its config object and both its original mapping and a
 * current mapping that replaceCurrentMapping can change.
 */
package org.zeroturnaround.javarebel.jersey;

import org.zeroturnaround.javarebel.RebelServletRegistration;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;

/**
 * Jersey servlet holder keeping its servlet registration, configuration and mappings.
 */
public class JrJerseyServlet extends JrJaxRsServlet {

	private final RebelServletRegistration servletRegistration;
	private final Object config;
	private final String mapping;
	private String currentMapping;

	public JrJerseyServlet(Object container, String resource, Class<?> subapp, Object servletRegistration) {
		this(container, resource, subapp, servletRegistration, null, null);
	}

	public JrJerseyServlet(Object container, String resource, Class<?> subapp, Object servletRegistration, String mapping, Object config) {
		super(container, resource, subapp);
		// Any registration that is not a RebelServletRegistration is stored as null, so
		// getServletRegistration can return null.
		this.servletRegistration = servletRegistration instanceof RebelServletRegistration? (RebelServletRegistration)servletRegistration: null;
		this.mapping = mapping;
		this.config = config;
		// The original mapping stays null when none is given, but the current mapping starts as ""
		// in that case, as with the four-argument constructor.
		this.currentMapping = mapping == null? "": mapping;
	}

	public RebelServletRegistration getServletRegistration() {
		return servletRegistration;
	}

	public String getMapping() {
		return mapping;
	}

	public String getCurrentMapping() {
		return currentMapping;
	}

	public void replaceCurrentMapping(String newMapping) {
		this.currentMapping = newMapping;
	}

	public Object getConfig() {
		return config;
	}

}

/*
 * Exposes class bytes that the agent makes public as a Javassist class path, so that classes can
 * be resolved from the agent. One shared instance serves all lookups, and every answer comes from
 * `AgentIntegration.getPublicClassBytes`.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.AgentIntegration;
import org.zeroturnaround.javarebel.AgentIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public final class PublicAgentClassPath implements ClassPath {
	private static final Logger log = LoggerFactory.getInstance();
	private static final AgentIntegration agent = AgentIntegrationFactory.getInstance();

	private static final ClassPath instance = new PublicAgentClassPath();
	public static ClassPath getInstance() {
		return instance;
	}

	private PublicAgentClassPath() {}

	/**
	 * The returned URL only signals that the class exists; the bytes themselves are supplied by
	 * `openClassfile`. A class the agent does not expose gives null.
	 */
	public URL find(String classname) {
		if (agent.getPublicClassBytes(classname) != null) {
			try {
				return new URL("file://agent/" + classname);
			}
			catch (MalformedURLException e) {
				log.error(e);
			}
		}

		return null;
	}

	/**
	 * Unlike `find`, a missing class is reported with NotFoundException rather than null.
	 */
	public InputStream openClassfile(String classname) throws NotFoundException {
		byte[] bytes = agent.getPublicClassBytes(classname);

		if (bytes != null) {
			return new ByteArrayInputStream(bytes);
		}

		throw new NotFoundException(classname);
	}

	/**
	 * Nothing is held open, so there is nothing to release.
	 */
	public void close() {
	}
}

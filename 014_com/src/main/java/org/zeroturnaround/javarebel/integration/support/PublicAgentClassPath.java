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

/**
 * Javassist class path that serves the public class bytes provided by the agent.
 */
public final class PublicAgentClassPath implements ClassPath {
  private static final Logger log = LoggerFactory.getInstance();
  private static final AgentIntegration agent = AgentIntegrationFactory.getInstance();
  private static final ClassPath instance = new PublicAgentClassPath();

  public static ClassPath getInstance() {
    return instance;
  }

  private PublicAgentClassPath() {}

  public URL find(final String className) {
    if (agent.getPublicClassBytes(className) != null) {
      try {
        return new URL("file://agent/" + className);
      } catch (MalformedURLException e) {
        log.error(e);
        return null;
      }
    } else {
      return null;
    }
  }

  public InputStream openClassfile(final String className) throws NotFoundException {
    byte[] publicClassBytes = agent.getPublicClassBytes(className);
    if (publicClassBytes != null) {
        return new ByteArrayInputStream(publicClassBytes);
    } else {
      // Absent bytes are reported the way Javassist expects from a path that lacks the class.
      throw new NotFoundException(className);
    }
  }

  /**
   * Holds no resources, so there is nothing to release.
   */
  public void close() {
  }
}

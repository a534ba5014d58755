/*
 * Resolves resource requests for a patched servlet context against the integration layer. It tries
 * the path with the context path stripped before trying the path as given. The isReplaced flag
 * tells the caller whether to use the result, because a replaced resource may still resolve to
 * null.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

public class SnapServletContextUtil {

  public static URL getResource(Object request, String path, String contextPath, AtomicBoolean isReplaced) throws MalformedURLException {
    // Null paths, paths starting with "host:" and contexts that are not RebelServletContext return
    // null without touching the flag. Once these checks pass, contextPath must be non-null.
    if (path != null && !path.startsWith("host:") && request instanceof RebelServletContext) {
      ServletIntegration integration = ServletIntegrationFactory.getInstance();
      RebelServletContext servletContext = (RebelServletContext) request;
      URL url = null;

      if (path.startsWith(contextPath)) {
        // For contextPath "/app" and path "/app/img/a.png", the relative path is "/img/a.png"; an
        // empty contextPath leaves the path unchanged.
        String relativePath = path.substring(contextPath.length());
        if (path.startsWith(contextPath) && integration.isResourceReplaced(servletContext, relativePath)) {
          url = integration.getResource(servletContext, relativePath);
          isReplaced.set(true);
        }
      }

      // Runs when the relative path was not replaced or resolved to null, so the flag may already
      // be true from the first attempt.
      if (url == null && integration.isResourceReplaced(servletContext, path)) {
        url = integration.getResource(servletContext, path);
        isReplaced.set(true);
      }

      return url;
    }
    return null;
  }

  /**
   * Mirrors getResource for streams; the caller owns and must close any returned stream.
   */
  public static InputStream getResourceAsStream(Object request, String path, String contextPath, AtomicBoolean isReplaced) {
    if (path != null && !path.startsWith("host:") && request instanceof RebelServletContext) {
      ServletIntegration integration = ServletIntegrationFactory.getInstance();
      RebelServletContext servletContext = (RebelServletContext) request;
      InputStream stream = null;

      if (path.startsWith(contextPath)) {
        String relativePath = path.substring(contextPath.length());
        if (path.startsWith(contextPath) && integration.isResourceReplaced(servletContext, relativePath)) {
          stream = integration.getResourceAsStream(servletContext, relativePath);
          isReplaced.set(true);
        }
      }

      if (stream == null && integration.isResourceReplaced(servletContext, path)) {
        stream = integration.getResourceAsStream(servletContext, path);
        isReplaced.set(true);
      }

      return stream;
    }
    return null;
  }
}

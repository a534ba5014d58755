/*
 * Resolves servlet resources through the servlet integration for a context object. It reports
 * through an AtomicBoolean whether the integration supplied the answer. The path is tried first
 * with snapContextPath stripped, and then as given.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

public class SnapServletContextUtil {

    /**
     * Returns null with the flag left false when the path is null, starts with "host:", or the
     * object is not a RebelServletContext.
     */
    public static URL getResource(Object servletContextObject, String path, String snapContextPath, AtomicBoolean isReplaced) throws MalformedURLException {
        if (path != null && !path.startsWith("host:")) {
            if (servletContextObject instanceof RebelServletContext) {
                ServletIntegration servletIntegration = ServletIntegrationFactory.getInstance();
                RebelServletContext servletContext = (RebelServletContext) servletContextObject;
                URL url = null;
                if (path.startsWith(snapContextPath)) {
                    String unprefixedPath = path.substring(snapContextPath.length());
                    if (path.startsWith(snapContextPath) && servletIntegration.isResourceReplaced(servletContext, unprefixedPath)) {
                        url = servletIntegration.getResource(servletContext, unprefixedPath);
                        isReplaced.set(true);
                    }
                }
                // If the stripped lookup set the flag but returned null, the full path is still
                // tried.
                if (url == null && servletIntegration.isResourceReplaced(servletContext, path)) {
                    url = servletIntegration.getResource(servletContext, path);
                    isReplaced.set(true);
                }
                // The caller must use isReplaced, not a null check, to decide whether to return
                // this value.
                return url;
            } else return null;
        } else {
            return null;
        }
    }

    /**
     * This follows the same order and flag rules as getResource, but returns an InputStream.
     */
    public static InputStream getResourceAsStream(Object servletContextObject, String path, String snapContextPath, AtomicBoolean isReplaced) {
        if (path != null && !path.startsWith("host:")) {
            if (servletContextObject instanceof RebelServletContext) {
                ServletIntegration servletIntegration = ServletIntegrationFactory.getInstance();
                RebelServletContext servletContext = (RebelServletContext) servletContextObject;
                InputStream is = null;
                if (path.startsWith(snapContextPath)) {
                    String unprefixedPath = path.substring(snapContextPath.length());
                    if (path.startsWith(snapContextPath) && servletIntegration.isResourceReplaced(servletContext, unprefixedPath)) {
                        is = servletIntegration.getResourceAsStream(servletContext, unprefixedPath);
                        isReplaced.set(true);
                    }
                }
                if (is == null && servletIntegration.isResourceReplaced(servletContext, path)) {
                    is = servletIntegration.getResourceAsStream(servletContext, path);
                    isReplaced.set(true);
                }
                return is;
            } else return null;
        } else {
            return null;
        }
    }
}

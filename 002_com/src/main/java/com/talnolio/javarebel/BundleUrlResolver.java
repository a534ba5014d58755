/*
 * Turns a URL whose protocol starts with "bundle" into the local URL reported by its connection,
 * and returns every other URL unchanged.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class BundleUrlResolver {
    public static URL resolveBundleUrl(URL url) {
        if (url.getProtocol().startsWith("bundle")) {
            try {
                URLConnection bc = url.openConnection();
                // The connection's class is matched by name against three bundle connection types,
                // and getLocalURL is then called through ReflectionUtil.invoke. Any other type, a
                // null connection, or any throwable, including a failed cast, falls through to
                // returning the input URL.
                if (bc != null && (    "org.apache.felix.framework.URLHandlersBundleURLConnection".equals(bc.getClass().getName())
                                    || "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(bc.getClass().getName())
                                    || "org.eclipse.osgi.storage.url.BundleURLConnection".equals(bc.getClass().getName())
                                  )) {
                    return (URL) ReflectionUtil.invoke(bc, "getLocalURL");
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return url;
    }
}

/*
 * A servlet context with no content: every getter returns null, and setAttribute and
 * removeAttribute do nothing. getInstance hands out one shared instance to callers that need a
 * common object to lock on.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

class NullServletContext implements RebelServletContext {

    /**
     * Built once when the class loads, so every getInstance call returns this same object.
     */
    private static final NullServletContext INSTANCE = new NullServletContext();

    /**
     * The shared instance, for callers that lock on the context.
     */
    static NullServletContext getInstance() {
        return INSTANCE;
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        return null;
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        return null;
    }

    @Override
    public URL getResource(String path) throws MalformedURLException {
        return null;
    }

    @Override
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public String getInitParameter(String key) {
        return null;
    }

    @Override
    public Object getAttribute(String key) {
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {

    }

    @Override
    public void removeAttribute(String key) {

    }

    @Override
    public String getContextPath() {
        return null;
    }
}

/*
 * Builds a URL whose handler serves one in-memory JarResource. It is a PrivilegedExceptionAction
 * so creation can run in a privileged block, and run just returns createUrl's result.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class JarUrlAction implements PrivilegedExceptionAction {
    final JarResource resource;
    final String urlSpec;

    JarUrlAction(JarResource jarResource, String urlSpec) {
        this.resource = jarResource;
        this.urlSpec = urlSpec;
    }

    public URL createUrl() throws MalformedURLException {
        // With a null context, urlSpec is parsed as an absolute URL.
        return new URL((URL) null, this.urlSpec, new JarUrlStreamHandler(this.resource));
    }

    @Override // java.security.PrivilegedExceptionAction
    public Object run() throws Exception {
        return createUrl();
    }
}

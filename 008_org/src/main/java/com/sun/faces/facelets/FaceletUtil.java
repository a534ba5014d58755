package com.sun.faces.facelets;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FaceletUtil {

    private static final Logger log = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    /**
     * Work out the "current" facelet path for the facelet source URL (src), for
     * context (path, originalPath) for the page being loaded.
     *
     * @param src the URL of the facelet to load
     * @param path the raw path being used to load the facelet
     * @param originalPath the path of the original client request
     * @return the "current" facelets path for further context resolutions
     */
    public static String getFaceletPath(URL src, String path, String originalPath) {
        String result = getFaceletPathImpl(src, path, originalPath);
        if (log.isEnabled()) {
            log.log("Getting facelet path src='" + src + "', path='" + path + "', originalPath='" + originalPath + "' -> '" + result + "'.");
        }
        return result;
    }

    private static String getFaceletPathImpl(URL src, String path, String originalPath) {
        // This check comes first, so a null or non-rooted originalPath returns path as is, even
        // when path is null.
        if (originalPath == null || !originalPath.startsWith("/")) {
            // We don't seem to have a leading '/' path to work with
            return path;
        }
        if (path == null || path.startsWith("/")) {
            // The client path already has a leading '/'
            return path;
        }

        try {
            // The path equals its own resolution against src, so src adds nothing to it. If src is
            // null and path has no protocol, the URL constructor throws, and the code falls
            // through to combine.
            if (path.equals(new URL(src, path).toString())) {
                // The new context is a leading '/' path from a resolved URL
                return path;
            }
        } catch (MalformedURLException e) {
            // Bad check, oh well
        }

        // We got a relative context, so deduce the new path from the original.
        return combine(originalPath, path);
    }

    /**
     * Trims trailing slashes but keeps a lone "/", then swaps the last path segment for the
     * relative path. For example, "/a/b.xhtml" with "c.xhtml" gives "/a/c.xhtml", and "/" with
     * "c.xhtml" gives "/c.xhtml". A trailing slash is dropped first, so "/a/" becomes "/a" and
     * also yields "/c.xhtml".
     */
    private static String combine(String parent, String relative) {
        // Handle the parent == "/" cases, that produce a "//" at the end of the string
        while (parent.length() > 1 && parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }

        int lastSlash = parent.lastIndexOf('/');
        return parent.substring(0, lastSlash + 1) + relative;
    }

}

/*
 * String helpers that split a slash-separated path after removing trailing slashes; for example,
 * /a/b/ has parent /a and last segment b.
 */
package com.talnolio.javarebel;

import org.apache.commons.lang3.StringUtils;

/**
 * URL path helpers
 *
 */
public final class UrlPaths {
    
    public static String parentPath(String path) {
        path = StringUtils.stripEnd(path, "/"); // remove any trailing slash 
        // With no slash, substringBeforeLast returns its whole input, so the parentPath of abc is
        // abc.
        return StringUtils.substringBeforeLast(path, "/");
    }
    
    public static String lastPathSegment(String path) {
        path = StringUtils.stripEnd(path, "/"); // remove any trailing slash 
        // With no slash, substringAfterLast returns an empty string, so abc has an empty last
        // segment.
        return StringUtils.substringAfterLast(path, "/");
    }
    
    public static String trimTrailingSlash(String path) {
        return StringUtils.stripEnd(path, "/");
    }
}

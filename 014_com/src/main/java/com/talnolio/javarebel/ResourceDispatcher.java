package com.talnolio.javarebel;

/**
 * What ResourceContext and HttpRequest3 return for a resource path or a handler name; callers only
 * hand it on.
 */
public interface ResourceDispatcher {
}

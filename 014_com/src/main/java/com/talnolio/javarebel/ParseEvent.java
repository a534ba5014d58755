package com.talnolio.javarebel;

/**
 * The response side of a request handled through Callback and ResourceHandler; those callers only
 * hand it on.
 */
public interface ParseEvent {
}

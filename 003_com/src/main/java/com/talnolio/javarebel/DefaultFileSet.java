package com.talnolio.javarebel;

/**
 * Default file set implementation.
 */
public class DefaultFileSet extends FileSetBase {
}

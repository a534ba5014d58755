package com.talnolio.javarebel;

/**
 * A loader context that can also return its class file entry.
 */
public interface ResourceContext2 extends LoaderContext {
  ClassFileEntry getResourceInfo();
}

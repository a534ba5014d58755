package org.zeroturnaround.jrebel.glassfish.deployment;

/**
 * Declares a metadata lookup by string key that returns an untyped object.
 */
public interface JrModuleInfo {

    Object getMetaData(String key);
}

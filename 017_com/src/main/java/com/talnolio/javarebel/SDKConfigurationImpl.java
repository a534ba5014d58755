/*
 * Looks up the state registered for a class loader and asks it for the named class's resource,
 * returning null when no state exists or ResourceNotFoundException is thrown.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class SDKConfigurationImpl extends SDKConfigurationBase {
    public Resource getClassResource(ClassLoader classLoader, String className) {
        RebelClassLoaderState state = RebelClassLoaderRegistry.get(classLoader);
        if (state == null)
            return null;
        Resource resource = null;
        try {
            resource = state.findClassResource(className);
        } catch (ResourceNotFoundException e) {}
        return resource;
    }
}

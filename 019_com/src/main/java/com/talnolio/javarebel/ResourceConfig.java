/*
 * Immutable pairing of a Resource with the RebelXmlConfig read from it; the resource is mandatory
 * and a null one throws IllegalArgumentException, while the config may be null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * Pairs up the rebel.xml and its resource object.
 * 
 *
 */
public class ResourceConfig {

    private final Resource resource;
    private final RebelXmlConfig config;
    
    public ResourceConfig(Resource resource, RebelXmlConfig xmlConfig) {
        if (resource == null) {
            throw new IllegalArgumentException("Resource is required");
        }
        this.resource = resource;
        this.config = xmlConfig;
    }

    public Resource getResource() { return resource; }

    public RebelXmlConfig getConfig() { return config; }
    
    @Override
    public String toString() {
        return this.resource+": "+this.config;
    }
}

/*
 * Holds a set of resources together with the ResourceSource they were read from, in two public
 * final fields.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

public class ResourceHolder {

    public final Set resources;

    public final ResourceSource source;

    public ResourceHolder(Set resources, ResourceSource source) {
        this.resources = resources;
        this.source = source;
    }
}

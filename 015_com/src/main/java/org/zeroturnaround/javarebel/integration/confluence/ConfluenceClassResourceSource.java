/*
 * Adapts a class loader to the ClassResourceSource interface by looking names up through
 * ResourceUtil and wrapping each URL found in a URLResource. Lookups that find nothing return null
 * instead of an empty result, and every method searches the one loader given at construction.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Class resource source that resolves resources through ResourceUtil
 * on the given classloader.
 */
public class ConfluenceClassResourceSource implements ClassResourceSource
{
    /**
     * Loader whose resources are searched; it is set once in the constructor and never replaced.
     */
    private ClassLoader classloader;

    public ConfluenceClassResourceSource(ClassLoader classloader)
    {
        this.classloader = classloader;
    }

    @Override
    public Resource getLocalResource(String name)
    {
        URL url = ResourceUtil.findResource(classloader, name);
        if (url == null) {
          return null;
        }
        return new URLResource(url);
    }

    @Override
    public Resource[] getLocalResources(String name)
    {
        URL[] urls = ResourceUtil.findResources(classloader, name);
        // A null array from ResourceUtil is passed on as null rather than turned into an empty
        // array.
        if (urls == null) {
          return null;
        }
        URLResource[] resources = new URLResource[urls.length];
        for (int i = 0; i < urls.length; i++) {
          resources[i] = new URLResource(urls[i]);
        }
        return resources;
    }

    @Override
    public Resource getClassResource(String className)
    {
        // Turns a binary class name into a resource path, so a.b.C is looked up as a/b/C.class;
        // only dots are replaced.
        URL url = ResourceUtil.findResource(classloader, className.replace('.', '/') + ".class");
        if (url == null) {
          return null;
        }
        return new URLResource(url);
    }
}

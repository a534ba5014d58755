/*
 * Serves a widget loader's resources to the integration with the loader's prefix removed.
 * rebel.xml lookups go to the loader's added jrFindResources, and all other lookups go to the
 * inherited lookup.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WidgetFindResourceClassResourceSource extends FindResourceClassResourceSource {

    private final String resourcePrefix;
    private final JrWidgetClassLoader jrwcl;


    public WidgetFindResourceClassResourceSource(ClassLoader classLoader, String resourcePrefix) {
        super(classLoader);
        this.resourcePrefix = resourcePrefix;
        // The cast throws ClassCastException unless the loader implements JrWidgetClassLoader,
        // which the widget class loader patch adds.
        this.jrwcl = (JrWidgetClassLoader) classLoader;
    }

    @Override
    public Resource[] getLocalResources(String name) {
        String localName = removeResourcePrefix(name);
        if ("rebel.xml".equals(localName)) {
            return ResourceUtil.asResources(jrwcl.jrFindResources(localName));
        }
        return super.getLocalResources(localName);
    }

    @Override
    public Resource getLocalResource(String name) {
        return super.getLocalResource(removeResourcePrefix(name));
    }

    /**
     * With prefix "w/", "w/a.txt" becomes "a.txt". Names without the prefix, and every name when
     * the prefix is empty, pass through unchanged.
     */
    private String removeResourcePrefix(String name) {
        if (!"".equals(resourcePrefix) && name.startsWith(resourcePrefix)) {
            name = name.substring(name.indexOf(resourcePrefix) + resourcePrefix.length());
        }
        return name;
    }
}

/*
 * Gives resource sources a class lookup: getClassResource delegates to ResourceUtil, passing this
 * source and the class name.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public abstract class BaseClassResourceSource implements ClassResourceSource {
    @Override
    public Resource getClassResource(String className) {
        return ResourceUtil.getClassResource(this, className);
    }
}

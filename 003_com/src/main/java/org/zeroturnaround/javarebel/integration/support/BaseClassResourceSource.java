/*
 * Gives class resource sources a getClassResource that passes this source and the class name to
 * ResourceUtil.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public abstract class BaseClassResourceSource implements ClassResourceSource {

  public Resource getClassResource(String className) {
    return ResourceUtil.getClassResource(this, className);
  }

}

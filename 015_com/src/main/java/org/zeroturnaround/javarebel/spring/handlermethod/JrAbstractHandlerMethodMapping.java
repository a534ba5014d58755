/*
 * Declares a rescan of one controller's mapping infos, access to the map from mapping info to
 * handler method, and a controller test for classes.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

import java.util.Map;

public interface JrAbstractHandlerMethodMapping {

  public void jrRescanMappingInfos(Object controller);

  public Map<Object, JrHandlerMethod> jrGetHandlerMappings();

  public boolean jrIsController(Class<?> controllerClass);

}

/*
 * Swaps a servlet context for the object held in one private field when its exact runtime class
 * has one of three known names: the facade field for ApplicationContext and the context field for
 * either ServletContextFacade class. Null or any other class is returned unchanged.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class FacadeUnwrapper {
  private static final CoreLogger log = CoreLogger.getInstance("Core-SDK");

  static RebelServletContext unwrapFacade(RebelServletContext context) {
    RebelServletContext result = context;

    if (context != null) {
      Class<?> scClass = context.getClass();
      if ("org.apache.catalina.core.ApplicationContext".equals(scClass.getName())) {
        try {

          result = (RebelServletContext) findField(scClass, "facade").get(context);
          log.info("Using " + MiscUtil.identityToString(result) + " instead of " + MiscUtil.identityToString(context));

        } catch (Throwable t) {

          // Any failure, such as a missing field or a value that is not a RebelServletContext, is
          // logged and leaves result as the original context.
          log.info("Could not get facade of servlet context " + MiscUtil.identityToString(context));
        }
      } else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(scClass.getName())
          || "com.ibm.ws.webcontainer.facade.ServletContextFacade".equals(scClass.getName())) {
        try {

          result = (RebelServletContext) findField(scClass, "context").get(context);
          log.info("Using " + MiscUtil.identityToString(result) + " instead of " + MiscUtil.identityToString(context));

        } catch (Throwable t) {

          log.info("Could not get facade of servlet context " + MiscUtil.identityToString(context));

      }

      }
    }

    return result;
  }

  /**
   * Only fields declared on the given class itself are found, not inherited ones.
   */
  private static Field findField(Class<?> objectClass, String fieldName) throws Exception {
    Field f = objectClass.getDeclaredField(fieldName);
    f.setAccessible(true);

    return f;
  }
}

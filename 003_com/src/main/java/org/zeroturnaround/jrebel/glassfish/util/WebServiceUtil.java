package org.zeroturnaround.jrebel.glassfish.util;

import java.lang.annotation.Annotation;

import org.zeroturnaround.javarebel.LoggerFactory;

public class WebServiceUtil {

  /**
   * Obtains the specified annotation from the given class
   * 
   * @param clazz the class to inspect
   * @param annotation the fully qualified name of annotation class to obtain
   * @return the annotation from the class, or null if it is not present
   */
  public static Annotation getAnnotation(Class<?> clazz, String annotation) {
    try {
      Annotation[] annotations = clazz.getAnnotations();
      for (int i = 0; i < annotations.length; i++) {
        // Names are compared rather than Class objects, so an annotation type loaded by another
        // class loader still matches.
        if (annotation.equals(annotations[i].annotationType().getName())) {
          return annotations[i];
        }
      }
      return null;
    } catch (Exception ex) {
      LoggerFactory.getLogger("ReflectionUtil").error("Error while searching annotation " + annotation + " for class" + clazz, ex);
      return null;
    }
  }
}

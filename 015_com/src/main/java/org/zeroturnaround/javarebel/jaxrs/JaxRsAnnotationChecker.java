/*
 * At construction, builds a text description for each given class and each of its superclasses. A
 * description holds the class's tracked annotations, its name and its superclass name, plus sorted
 * entries for fields, constructors and methods that carry a JAX-RS or inject annotation.
 * canBeSkipped rebuilds these descriptions for reloaded classes and compares them with the stored
 * ones. It returns true only when every checked class and its ancestors are known and unchanged.
 * Classes the reloader does not treat as reloadable describe as an empty string, so once
 * registered they always compare equal.
 */
package org.zeroturnaround.javarebel.jaxrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class JaxRsAnnotationChecker {

  private static final Logger log = LoggerFactory.getLogger("JAX-RS");

  /**
   * Filled only in the constructor, so every later comparison is against that first snapshot.
   */
  private Map<Class<?>, String> classDescriptionMap = new HashMap<>();

  public JaxRsAnnotationChecker(final Set<Class<?>> classes) {
    List<Class<?>> visited = new ArrayList<>();
    for (Class<?> clazz : classes) {
      registerClassInternal(clazz, visited);
    }
    log.trace("Description created for classes '{}'", visited);
  }

  /**
   * Recursion continues up the whole superclass chain even past classes already described; visited
   * collects only newly described classes for the trace log.
   */
  private void registerClassInternal(Class<?> clazz, List<Class<?>> visited) {
    if (clazz == null) {
      return;
    }
    // A superclass shared by several given classes is described once.
    if (!classDescriptionMap.containsKey(clazz)) {
      final String key = buildClassDescription(clazz);
      classDescriptionMap.put(clazz, key);
      visited.add(clazz);
    }
    registerClassInternal(clazz.getSuperclass(), visited);
  }

  /**
   * Only classes whose change types include ANNOTATION are compared; for example {A: [ANNOTATION],
   * B: other types} checks A only. An empty map returns true.
   */
  public boolean canBeSkipped(Map<Class<?>, Collection<ChangeType>> classes) {
    for (Entry<Class<?>, Collection<ChangeType>> entry : classes.entrySet()) {
      final Collection<ChangeType> changes = entry.getValue();
      if (!changes.contains(ChangeType.ANNOTATION)) {
        continue;
      }
      final Class<?> clazz = entry.getKey();
      if (!canBeSkipped(clazz)) {
        return false;
      }

    }
    return true;

  }

  /**
   * The form for callers that know only which classes were reloaded: each is compared.
   */
  public boolean canBeSkipped(Set<Class<?>> classes) {
    for (Class<?> clazz : classes) {
      if (!canBeSkipped(clazz)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null class, reached above the top of a superclass chain, counts as unchanged. A class
   * missing from the map cannot be skipped, and any changed ancestor makes the result false.
   */
  private boolean canBeSkipped(Class<?> clazz) {
    if (clazz == null) {
      return true;
    }
    final String description = buildClassDescription(clazz);
    final boolean canBeSkipped =
        classDescriptionMap.containsKey(clazz) &&
        classDescriptionMap.get(clazz).equals(description) &&
        canBeSkipped(clazz.getSuperclass());
    if (!canBeSkipped) {
      log.info("Clazz {} JAX-WS metadata has change, should reload", clazz);
      log.trace("Previous desc:\n {}", classDescriptionMap.get(clazz));
    }
    return canBeSkipped;
  }

  private String buildClassDescription(Class<?> clazz) {
    // Classes the reloader does not reload are never compared by content.
    if (!ReloaderFactory.getInstance().isReloadableClass(clazz)) {
      return "";
    }
    List<String> elements = new ArrayList<>();
    //TODO annotations on interfaces??anything else?
    final String name = buildClassNameDesc(clazz);
    for (Field field : clazz.getDeclaredFields()) {
      Annotation[] annotations = field.getDeclaredAnnotations();
      for (Annotation annotation : annotations) {
        // break adds one entry per member, however many tracked annotations it carries.
        if (isTrackedAnnotation(annotation)) {
          elements.add(buildFieldDesc(field));
          break;
        }
      }
    }

    for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
      Annotation[] annotations = constructor.getDeclaredAnnotations();
      for (Annotation annotation : annotations) {
        if (isTrackedAnnotation(annotation)) {
          elements.add(buildConstructorDesc(constructor));
          break;
        }
      }
    }

    for (Method method : clazz.getDeclaredMethods()) {
      Annotation[] annotations = method.getDeclaredAnnotations();
      for (Annotation annotation : annotations) {
        if (isTrackedAnnotation(annotation)) {
          elements.add(buildMethodDesc(method));
          break;
        }
      }
    }
    // Sorting makes the description independent of the order in which reflection returns members.
    Collections.sort(elements);
    return toKey(name, elements);
  }

  /**
   * These are prefix matches: "javax.ws.rs" matches javax.ws.rs.GET and javax.ws.rs.Path alike.
   */
  private static boolean isTrackedAnnotation(Annotation annotation) {
    final String annotationQName = annotation.annotationType().getName();
    //TODO : @ApplicationPath? @Resource? custom annotations
    return
        annotationQName.startsWith("jakarta.ws.rs") ||
        annotationQName.startsWith("jakarta.inject.Inject") ||
        annotationQName.startsWith("javax.ws.rs") ||
        annotationQName.startsWith("javax.inject.Inject");
  }

  private String buildClassNameDesc(Class<?> clazz) {
    StringBuilder sb = new StringBuilder();
    sb.append(toSortedString(clazz.getDeclaredAnnotations()));
    // The newline separates class annotations from the name only when at least one tracked
    // annotation is present.
    if (sb.length() > 0) {
      sb.append("\n");
    }
    sb.append(clazz.getName());
    if (clazz.getSuperclass() != null) {
      sb.append(" : ").append(clazz.getSuperclass().getName());
    }
    return sb.toString();
  }

  /**
   * Example: toKey("A : java.lang.Object", ["x", "y"]) gives "A : java.lang.Object\n\tx\n\ty".
   */
  private String toKey(final String className, List<String> elements) {
    StringBuilder sb = new StringBuilder();
    sb.append(className);
    for (String element : elements) {
      sb.append("\n\t");
      sb.append(element);
    }
    return sb.toString();
  }

  /**
   * A field entry holds its tracked annotations and its type name but not the field's name.
   */
  private String buildFieldDesc(Field field) {
    //TODO Inject annotation?
    StringBuilder sb = new StringBuilder();
    sb.append(toSortedString(field.getAnnotations()));
    sb.append(" ").append(field.getType().getName());
    return sb.toString();
  }

  private String buildConstructorDesc(Constructor<?> constructor) {
    //TODO Inject annotation?
    StringBuilder sb = new StringBuilder();
    // Constructor.getName() is the declaring class name, so entries differ only by annotations and
    // parameters.
    sb.append(toSortedString(constructor.getAnnotations()))
        .append(": ").append(" ")
        .append(constructor.getName()).append("( ");
    appendParameters(
        sb,
        constructor.getParameterTypes(),
        constructor.getParameterAnnotations()
    );
    sb.append(")");
    return sb.toString();
  }

  private String buildMethodDesc(Method method) {
    //TODO Inject annotation?
    StringBuilder sb = new StringBuilder();
    // The return type's own class-level tracked annotations are also part of the entry.
    sb.append(toSortedString(method.getAnnotations()))
        .append(": ")
        .append(toSortedString(method.getReturnType().getAnnotations()))
        .append(" ")
        .append(method.getReturnType().getName())
        .append(" ")
        .append(method.getName())
        .append("( ");
    appendParameters(
        sb,
        method.getParameterTypes(),
        method.getParameterAnnotations()
    );
    sb.append(")");
    return sb.toString();
  }

  private void appendParameters(
      StringBuilder sb,
      Class<?>[] params,
      Annotation[][] annotations
  ) {
    // Each parameter adds its type name, a space and its sorted tracked annotations, and
    // parameters are written in declaration order.
    for (int i = 0; i < params.length; i++) {
      final Class<?> type = params[i];
      sb.append(type.getName())
          .append(" ")
          .append(toSortedString(annotations[i]));
    }
  }

  private static String toSortedString(Annotation[] annotations) {
    // A non-empty array without tracked annotations also yields "", through the empty join below.
    if (annotations.length == 0) {
      return "";
    }
    List<String> strings = new ArrayList<>(annotations.length);
    for (Annotation annotation : annotations) {
      if (isTrackedAnnotation(annotation)) {
        strings.add(annotation.toString());
      }
    }
    Collections.sort(strings);
    return join(strings);
  }

  private static String join(List<String> strings) {
    StringBuilder sb = new StringBuilder();
    for (String string : strings) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(string);
    }
    return sb.toString();
  }
}

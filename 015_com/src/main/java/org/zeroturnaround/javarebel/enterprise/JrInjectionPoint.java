/*
 * Exposes an injection target's reflective member, its type and its qualifier annotations.
 */
package org.zeroturnaround.javarebel.enterprise;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Set;

public interface JrInjectionPoint {
   Member getMember();

   Type getType();

   Set<Annotation> getQualifiers();
}

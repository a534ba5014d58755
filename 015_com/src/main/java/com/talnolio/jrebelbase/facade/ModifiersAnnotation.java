/*
 * Runtime-retained method annotation whose modifiers value MethodModifiers.getMethodModifiers
 * returns in place of the reflected ones.
 */
package com.talnolio.jrebelbase.facade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ModifiersAnnotation {
  int modifiers();
}

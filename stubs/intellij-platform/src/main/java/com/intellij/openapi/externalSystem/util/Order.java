// Compile-only stand-in for the IntelliJ platform annotation com.intellij.openapi.externalSystem.util.Order (newer
// than openapi 7.0.3); the IDE provides the real one. The order of an extension among its kind (lower first).
package com.intellij.openapi.externalSystem.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {
  int value();
}

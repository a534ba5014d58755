// Compile-only stand-in for the IntelliJ platform annotation com.intellij.openapi.components.Storage in its newer form
// (value(), every element optional) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {

  String value() default "";

  String id() default "default";

  boolean isDefault() default true;

  String file() default "";

  StorageScheme scheme() default StorageScheme.DEFAULT;

  Class<? extends StateStorage> storageClass() default StorageAnnotationsDefaultValues.NullStateStorage.class;

  Class<? extends StateSplitter> stateSplitter() default StorageAnnotationsDefaultValues.NullStateSplitter.class;
}

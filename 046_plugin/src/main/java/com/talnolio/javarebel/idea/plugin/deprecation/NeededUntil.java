/*
 * Annotation marking code as needed up to one tested IntelliJ build.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

public @interface NeededUntil {
    TestedIntelliJVersions version();

    String comment() default "";
}

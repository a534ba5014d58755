/*
 * Annotation naming the tested IntelliJ builds that need the marked code.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

public @interface NeededFor {

    TestedIntelliJVersions[] versions();

    String comment() default "";
}

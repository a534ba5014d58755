/*
 * A runtime-visible method marker; MethodModifierUtil adds the synchronized bit to the modifiers
 * of methods that carry it.
 */
package com.talnolio.javarebel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SynchronizedMethod {

}

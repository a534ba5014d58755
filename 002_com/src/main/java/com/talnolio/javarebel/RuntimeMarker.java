/*
 * Marker annotation with no members, kept at run time for reflection.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@interface RuntimeMarker {
}

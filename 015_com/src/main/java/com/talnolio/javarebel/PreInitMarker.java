/*
 * Annotation type with no members. Because it has no @Retention, it uses class retention and
 * cannot be seen through reflection at run time.
 */
package com.talnolio.javarebel;

@interface PreInitMarker {

}

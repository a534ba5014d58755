/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.zeroturnaround.javarebel.integration.util;

class ClassLoaderLocalUtil$1 {}

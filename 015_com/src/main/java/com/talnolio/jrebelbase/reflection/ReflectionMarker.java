/*
 * Empty class that declares no fields or methods of its own.
 */
package com.talnolio.jrebelbase.reflection;

public class ReflectionMarker {

}

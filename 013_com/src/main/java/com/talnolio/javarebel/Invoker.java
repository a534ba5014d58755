/*
 * Takes an instance and argument array, returns an Object, may throw any Throwable.
 */
package com.talnolio.javarebel;

public interface Invoker {

  Object invoke(Object instance, Object[] args) throws Throwable;

}

package org.zeroturnaround.common;

/**
 * A function without arguments.
 */
public interface Function0<R> {

  R apply();

}

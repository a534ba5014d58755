package org.zeroturnaround.common.util;

/**
 * The source of the current time, to be replaced in tests.
 */
public interface Clock {

  long currentTimeMillis();

}

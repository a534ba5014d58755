package org.zeroturnaround.common.server;

import org.zeroturnaround.common.Maybe;

/**
 * Finds the Java home that a server runs with.
 */
public interface JavaHomeResolver {

  Maybe<String> getJavaHome();

}

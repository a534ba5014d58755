/*
 * Lets wrapped resource entries be recognized and their content read as a stream.
 */
package org.zeroturnaround.javarebel.websphere;

import java.io.InputStream;

public interface JrResourceEntry {

  InputStream getInputStream();
}

/*
 * Exposes extra paths as lists of strings grouped under string keys.
 */
package org.zeroturnaround.javarebel.weblogic;

import java.util.List;
import java.util.Map;

public interface JrExtraPaths {
  Map<String, List<String>> getExtraPaths();
}

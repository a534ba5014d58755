/*
 * Callback that receives a version string, which may be null, and may fail with IOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface VersionHandler {
  void onVersion(String version) throws IOException;
}

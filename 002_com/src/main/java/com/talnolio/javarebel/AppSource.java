package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Used for get information about application.
 */
public interface AppSource {

  /**
   * Extracts all resources from app to provided path.
   *
   * @param targetDir directory where extract to
   * @throws IOException if extraction fails
   */
  void extract(File targetDir) throws IOException;

  /**
   * @return returns path of the webapp.
   */
  String getPath2();

  /**
   * Computes a unique hash for the application.
   *
   * @return return unique hash or null if hash calculation fails for some reason.
   */
  String computeHash();

  /**
   * @return true if appsource is ready to use.
   */
  boolean isReady();
}

package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.Source;

import java.util.List;

/**
 * Lists the files of a project below a directory, so that the remoting client can upload them.
 */
public interface FileNavigator {

  /**
   * @param parentDir the directory, absolute or relative to the project
   * @return every file below it, at any depth; folders are not listed
   */
  List<Source> getFiles(String parentDir);
}

package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * An application's content read through an AppSource (a directory, an archive or a servlet
 * context): both packFrom and unpackTo extract it into the given directory.
 */
class AppSourceAdapter extends Source {

  private final AppSource source;

  AppSourceAdapter(AppSource source) {
    this.source = source;
  }

  public void unpackTo(File targetDir) {
    packFrom(targetDir);
  }

  public void packFrom(File dir) {
    try {
      source.extract(dir);
    } catch (IOException e) {
      throw new RuntimeException("Could not extract '" + source + "' into '" + dir + "'", e);
    }
  }

  public String getPath() {
    return source.getPath2();
  }

  public String toString() {
    return source.toString();
  }
}

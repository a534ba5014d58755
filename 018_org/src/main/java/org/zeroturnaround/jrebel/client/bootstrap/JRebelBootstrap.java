package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;

import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/**
 * A generated bootstrap jar, prepended to the JVM's boot class path.
 */
public class JRebelBootstrap {

  private final File file;

  public JRebelBootstrap(File file) {
    this.file = file;
  }

  public File toFile() {
    return file;
  }

  public IArgument getArguments() {
    return RebelArgs.bootClasspath(file);
  }

  @Override
  public String toString() {
    return file.getAbsolutePath();
  }
}

package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

/**
 * The native agent libraries shipped in the agent's lib folder.
 */
public class JRebelNativeAgent {

  private final File libFolder;

  public JRebelNativeAgent(File libFolder) {
    this.libFolder = libFolder;
  }

  /**
   * @return the library for this OS and the JVM's bitness, if the folder holds it.
   */
  public Maybe<File> agentLibForCurrentOS(boolean vm64bit) {
    String name = AgentUtil.getNativeLibName(vm64bit);
    if (name == null) {
      return Maybe.none();
    }
    File lib = new File(libFolder, name);
    return lib.isFile() ? Maybe.some(lib) : Maybe.<File>none();
  }
}

/*
 * Writes one class's bytes to disk as a privileged action built by ClassDumper. The file is the
 * class name plus ".class", placed under the dumper's path, then the stage name in lower case,
 * then the timestamp string. An IOException is logged as a warning with its stack trace at info
 * level, and run returns null either way.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class ClassDumpWriter implements SecurityController.PrivilegedAction<Object> {
  final byte[] bytes;
  final String className;
  final ClassStage stage;
  final String timestamp;
  final ClassDumper owner;

  ClassDumpWriter(ClassDumper owner, byte[] bytes, String className, ClassStage stage, String timestamp) {
    this.owner = owner;
    this.bytes = bytes;
    this.className = className;
    this.stage = stage;
    this.timestamp = timestamp;
  }

  @Override
  public Object run() {
    try {
      String fileName = className + ".class";
      // The lower-cased enum name gives the subdirectory, so INSTRUMENTED bytes land under
      // "instrumented".
      String subdirName = stage.name().toLowerCase();
      File location = ClassDumper.buildFile(owner.dumpPath, subdirName, timestamp);
      HexDigestUtil.writeToDirectory(bytes, fileName, location);
    } catch (IOException e) {
      Logger2.getLogger("Dump").warn("Failed to write class file for {}", className);
      Logger2.getLogger("Dump").info("outputClassFile", e);
    }
    return null;
  }
}

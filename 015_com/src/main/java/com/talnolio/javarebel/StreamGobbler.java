/*
 * Runnable that drains a stream line by line into the ProcessRunner log, tagging each line with
 * the prefix, until end of stream; read and close errors are logged, not thrown.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** 
 * Reads lines from a stream and logs each of them with a prefix.
 */
class StreamGobbler implements Runnable {
  final InputStream stream;

  final String prefix;

  StreamGobbler(InputStream stream, String prefix) {
    this.stream = stream;
    this.prefix = prefix;
  }

  @Override
  public void run() {
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new InputStreamReader(stream));

      String line;

      while ((line = reader.readLine()) != null) {
        ProcessRunner.getLog().info(prefix + ": " + line);
      }
    } catch (IOException e) {
      ProcessRunner.getLog().info("Problem reading output stream:" + e.getMessage());
    } finally {
      try {
        // Closing the reader also closes the wrapped stream; the raw stream is closed directly
        // only when the reader was never built.
        if (reader != null) {
          reader.close();
        } else if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
        ProcessRunner.getLog().info("Problem closing output stream:" + e.getMessage());
      }
    }
  }
}

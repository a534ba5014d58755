/*
 * Reads a stream line by line on its own thread and logs each line, prefixed with a label, through
 * the SocketBindDiagnostics logger until the end of the stream.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

 final class StreamPumper implements Runnable {
  final InputStream stream;
  final String label;

  StreamPumper(InputStream stream, String label) {
    this.stream = stream;
    this.label = label;
  }
  public void run() {
    BufferedReader br = null;
    try {
      // The reader decodes bytes with the platform default charset.
      br = new BufferedReader(new InputStreamReader(stream));
      String line;
       while ( (line = br.readLine()) != null) {
         SocketBindDiagnostics.log.info(label + ": " + line);
      }
    } catch (IOException e) {
      SocketBindDiagnostics.log.info("Problem reading output stream:" + e.getMessage());
    } finally {
      // Closing the reader also closes the wrapped stream. The stream is closed directly only when
      // the reader was never created.
      try {
        if (br != null) {
          br.close();
        } else if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
        SocketBindDiagnostics.log.info("Problem closing output stream:" + e.getMessage());
      }
    }
  }
}

/*
 * A Runnable that reads a stream line by line and logs each line, prefixed with its label, through
 * the SocketBindDiagnostics logger.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamPumper implements Runnable {
    final InputStream stream;
    final String label;
    
    StreamPumper(InputStream stream, String label) {
        this.stream = stream;
        this.label = label;
    }

    public void run() {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;

            // Ends when readLine returns null, which for a process stream happens once the process
            // closes its end.
            while ((line = reader.readLine()) != null) {
                SocketBindDiagnostics.log.info(label + ": " + line);
            }
        } catch (IOException e) {
            SocketBindDiagnostics.log.info("Problem reading output stream:" + e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the wrapped stream; the stream is closed directly
                // only if the reader was never built.
                if(reader != null) {
                    reader.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                SocketBindDiagnostics.log.info("Problem closing output stream:" + e
                    .getMessage());
            }
        }
    }
}

package com.talnolio.jdi.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loggers that append to one file, each line stamped with the time and the logger's name.
 */
public class FileLoggerFactory extends LoggerFactory {

  private final File file;

  public FileLoggerFactory(File file) {
    this.file = file;
  }

  @Override
  public Logger getLogger(final String name) {
    return new Logger() {
      public boolean isEnabled() {
        return true;
      }

      public void log(String str) {
        write(name, str, null);
      }

      public void error(Throwable ex) {
        write(name, String.valueOf(ex), ex);
      }
    };
  }

  private void write(String name, String line, Throwable ex) {
    synchronized (FileLoggerFactory.class) {
      try {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
          parent.mkdirs();
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
        try {
          out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + name + "] " + line);
          if (ex != null) {
            ex.printStackTrace(out);
          }
        } finally {
          out.close();
        }
      } catch (IOException e) {
        // The debugger goes on without its log.
      }
    }
  }

  @Override
  public String toString() {
    return "FileLoggerFactory(" + file + ")";
  }
}

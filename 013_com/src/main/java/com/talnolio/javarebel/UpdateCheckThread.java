/*
 * Runs a background check for a newer version unless a system property disables it. It fetches a
 * short text from a URL built from this package's implementation version. If the reply differs, it
 * writes the reply to a file in the temp directory. Any Exception is logged rather than thrown.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class UpdateCheckThread extends Thread {
  public UpdateCheckThread() {
    // Daemon, so a pending check never keeps the JVM from exiting.
    this.setDaemon(true);
  }
  
  public void run() {
    try {
      if (System.getProperty("rebel.disable_update") != null) return;

      String url = "http://versions.vendor.example/javarebel-" + (ownClass == null ? (ownClass = classForName("com.talnolio.javarebel.UpdateCheckThread")) : ownClass).getPackage().getImplementationVersion();
      
      // Suffixes depend on Logger2. Level 2 with flag bit 1 adds -scala, and level 2 or 3 adds a
      // slash, so level 2 with flags 1 yields version + "-scala/".
      if (Logger2.level == 2 && (Logger2.flags & 1) != 0) {
        url += "-scala";
      }

      if (Logger2.level == 3 || Logger2.level == 2) {
        url += "/";
      }

      HttpClient client = new HttpClient();
      GetMethod method = new GetMethod(url);
      method.getParams().setParameter("http.method.retry-handler",
          new RetryPolicy(0, false));
      method.getParams().setParameter("http.socket.timeout", new Integer(500));
      String responseBody = null;
      try {
        int statusCode = client.executeMethod(method);

        if (statusCode != 200) {
          LogFacade.log("Method failed: " + method.getStatusLine());
          return;
        }

        responseBody = method.getResponseBodyAsString().trim();
      }
      finally {
        // Runs on every outcome, including the early return for a non-200 status.
        method.releaseConnection();
      }

      // Replies of 20 or more characters, or equal to the current version ignoring case, are not
      // written.
      if (responseBody != null && responseBody.length() < 20 && !responseBody.equalsIgnoreCase((ownClass == null ? (ownClass = classForName("com.talnolio.javarebel.UpdateCheckThread")) : ownClass).getPackage().getImplementationVersion())) {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File versionFile = new File(tmpDir, "javarebel-version");
        versionFile.delete();
        // The old file is deleted first. If creating it again fails, the method returns without
        // writing.
        if (!versionFile.createNewFile()) return;
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(versionFile))));
        try {
          pw.println(responseBody);
        }
        finally {
          pw.flush();
          pw.close();
        }
      }
    }
    catch (Exception e) {
      LogFacade.error(e);
    }
  }

  static Class ownClass;

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

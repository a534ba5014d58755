/*
 * Finds the exploded root directory of a servlet context and wraps the context as an AppSource.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.BT;
import com.talnolio.javarebel.yE;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletSourceIntegrationImpl implements ServletSourceIntegration {

  public File findRoot(RebelServletContext context) {
    // BT.b runs in finally, so the BT.a/BT.b pair stays balanced even if getRealPath throws.
    BT.a();
    String sresolvedPath;
    try {
      sresolvedPath = context.getRealPath("/");
    } finally {
      BT.b();
    }
    // A null real path, or one that is not a directory, yields null.
    if (sresolvedPath != null) {
      File dir = new File(sresolvedPath);
      if (dir.isDirectory()) {
        return dir;
      }
    }
    return null;
  }

  public AppSource newSource(RebelServletContext context) {
    return new VirtualSourceAdapter(new yE(context));
  }
}

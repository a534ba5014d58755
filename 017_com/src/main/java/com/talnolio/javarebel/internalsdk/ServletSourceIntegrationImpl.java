/*
 * Locates a servlet context's directory on disk and wraps the context as an application source
 * that can be packed into an archive or unpacked into a directory.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.NestingGuard;
import com.talnolio.javarebel.ServletContextSource2;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Implementation of the {@link com.talnolio.javarebel.internalsdk.ServletSourceIntegration}.
 *
 * @see org.zeroturnaround.javarebel.RebelServletContext
 */
public class ServletSourceIntegrationImpl implements ServletSourceIntegration {

  public File findRoot(RebelServletContext ctx) {
    // The real path lookup runs inside the nesting guard, and exit sits in finally so that an
    // exception from the container still leaves the guard.
    NestingGuard.enter();
    String real;
    try {
      real = ctx.getRealPath("/");
    } finally {
      NestingGuard.exit();
    }
    // A root is returned only when the container gives a path naming an existing directory; a null
    // path, a plain file or a missing path all give null.
    if (real != null) {
      File root = new File(real);
      if (root.isDirectory()) {
        return root;
      }
    }
    return null;
  }

  public AppSource newSource(RebelServletContext ctx) {
    return new VirtualSourceAdapter(new ServletContextSource2(ctx));
  }
}

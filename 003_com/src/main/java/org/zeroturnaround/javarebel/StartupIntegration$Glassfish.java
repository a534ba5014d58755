package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.tT;
import com.talnolio.javarebel.un;

public class StartupIntegration$Glassfish {
  /**
   * Starts at 3 and is shared by all callers of count().
   */
  private static int counter = 3;

  /**
   * The server counts as running once this has been called three times.
   */
  public static synchronized void count() {
    // Keeps decreasing past zero, so the equality check below fires only on the third call.
    counter--;
    // Checked first, so the trace message is built only when tracing is enabled.
    if (StartupIntegration.log.isTraceEnabled()) {
      StartupIntegration.log.trace("Glassfish, ServerRunningLatch counter = " + counter + ", touched from: " + un.a(tT.a_2(Thread.currentThread())));
    }

    if (counter == 0) {
      StartupIntegration.fireServerRunning();
    }
  }
}

/*
 * Extends the Logger with error and warning variants named echo-local.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;

public interface EchoLogger extends Logger {
   void errorEchoLocal(String message);

   void warnEchoLocal(String message);
}

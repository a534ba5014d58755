/*
 * Holds the shared "Modules" logger that ClassReloader imports as log.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

public class ReloadLogs {

  public static final Logger2 log = Logger2.getLogger("Modules");

}

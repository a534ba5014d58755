/*
 * Holds the shared logger, named "Modules", for the reload package.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

public class ModuleLog {
   public static final Logger2 log = Logger2.getLogger("Modules");
}

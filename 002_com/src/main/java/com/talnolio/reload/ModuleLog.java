package com.talnolio.reload;

import com.talnolio.javarebel.JRebelLogger;

/**
 * Single shared logger under the "Modules" category.
 */
public class ModuleLog {
   public static final JRebelLogger log = JRebelLogger.getLogger("Modules");
}

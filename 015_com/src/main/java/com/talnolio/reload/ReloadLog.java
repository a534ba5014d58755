/*
 * Holds one static logger, obtained under the name "Modules", for shared use.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.BootLogs;

public class ReloadLog {

    public static final BootLogs logger = BootLogs.getInstance("Modules");

}

/*
 * Exposes one static logger, fetched once under the name "Modules".
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

public class ReloadLogger {

	public static final Logger2 log = Logger2.getLogger("Modules");
}

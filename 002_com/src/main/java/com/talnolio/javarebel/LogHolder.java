/*
 * Holds one static logger obtained from LoggerFactory under the name Util.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class LogHolder {
    static final Logger log = LoggerFactory.getLogger("Util");
}

/*
 * LogProviderBase whose logger comes from LoggerFactory.getInstance().
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LoggerProvider2 extends LogProviderBase {

    protected Logger getLogger() {
        return LoggerFactory.getInstance();
    }
}

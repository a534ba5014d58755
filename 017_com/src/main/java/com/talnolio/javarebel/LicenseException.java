/*
 * Checked failure raised by license checks and by loading. The one-argument constructor logs the
 * message to the licensing logger, while the constructor that takes a cause does not log.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseException extends Exception {
    private static final Logger logger = LoggerFactory.getLogger("Licensing");

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
        logger.log("Licensing exception due to : " + message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}

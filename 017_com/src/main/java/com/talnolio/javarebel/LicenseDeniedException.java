/*
 * Marks a license as refused outright. The loader invalidates a license on this type, whereas a
 * plain LicenseException only adds a message.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseDeniedException extends LicenseException {
    private static final Logger logger = LoggerFactory.getLogger("Licensing");

    private static final long serialVersionUID = 1L;

    public LicenseDeniedException(String message) {
        super(message);
        logger.log("Licensing exception due to : " + message);
    }

}

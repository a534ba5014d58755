/*
 * Raised by executeRequest when the reply body is missing or unparseable as a JSON object. It
 * carries generic code 5, and deleteLease treats it as success.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

final class UnexpectedResponseException extends Licensing.ActivationException {
    private static final long serialVersionUID = 1L;

    UnexpectedResponseException() {
        super(5, null,
                new LicensingMessage("Unexpected response from server."));
    }

}

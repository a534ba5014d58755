/*
 * An ActivationException built from only a status code and a licensing message, passing null as
 * the middle constructor argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingActivationFailure extends ActivationException {

	private static final long serialVersionUID = 1L;

	public LicensingActivationFailure(int status, LicensingMessage message) {
		super(status, null, message);
	}

}

/*
 * Pairs an integer activation status code with its licensing message, and offers predicates that
 * each test for one exact code. Instances are immutable. Equality compares the code and the
 * message, and requires the exact same runtime class.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.bundled.org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.javarebel.LicensingMessage;

public class ActivationStatus {

    private final int status;
    private final LicensingMessage message;

    public ActivationStatus(int status, LicensingMessage message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Wraps the plain text in a new LicensingMessage before delegating to the main constructor.
     */
    public ActivationStatus(int status, String message) {
        this(status, new LicensingMessage(message));
    }

    /**
     * Each predicate matches a single code exactly, so a code outside 12 to 16 makes all five
     * predicates false.
     */
    public boolean isTimeout() {
        return status == 14;
    }

    public boolean isConfirmed() {
        return status == 13;
    }

    public boolean isPending() {
        return status == 12;
    }

    public boolean isActivated() {
        return status == 16;
    }

    public boolean isConfirmationEmailFailed() {
        return status == 15;
    }

    public LicensingMessage getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // An exact class match rather than instanceof, so a subclass instance is never equal to an
        // ActivationStatus.
        if (!ActivationStatus.class.equals(o.getClass())) {
            return false;
        }
        ActivationStatus other = (ActivationStatus)o;
        if (this.status != other.status) {
            return false;
        }
        // ObjectUtils.equals treats two null messages as equal and a single null as unequal.
        if (!ObjectUtils.equals(this.message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ActivationStatus[ " +
            "status=" + status + ", " +
            "message=" + message +
            "]";
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Implement when you need it");
    }
}

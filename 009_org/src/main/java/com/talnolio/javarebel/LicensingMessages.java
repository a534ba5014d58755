/*
 * Turns a status code, plus optional extra text, into the LicensingMessage shown to the user.
 * messageFor looks the code up in the StatusMessage table: a match yields that entry's summary and
 * hint; otherwise the caller's information text is used; failing that, a generic connection-failed
 * text with the raw status appended. Because fromStatusOnly passes no information, an unknown code
 * always reaches the generic text.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

public final class LicensingMessages {
    
    /** @return message corresponding to the given status (without any extra information) */
    public static LicensingMessage fromStatusOnly(String status) {
        return messageFor(status, null);
    }
    
    /** Determine the appropriate message to display for the given situation */
    public static LicensingMessage messageFor(String status, String information) {
        // A null status matches no entry, because equals(null) is false, and falls through to the
        // later branches.
        StatusMessage msg = StatusMessage.findByCode(status);
        // A known code takes precedence, so its text is shown even when the caller supplies
        // information.
        if (msg != null) {
            return new LicensingMessage(msg.summary, msg.hint);
        }
        else if (information != null) {
            return new LicensingMessage(information);
        }
        else {
            // For example, status MIGRATE with no information gives "Connection failed. Reason
            // unknown. MIGRATE".
            return new LicensingMessage("Connection failed. Reason unknown. " + status);
        }
    }
    
    
    /**
     * Maps each code string to a summary and an optional hint. Constant names do not always equal
     * codes (OFFLINE_LEASE_FORBIDDEN carries OFFLINE_LEASES_FORBIDDEN), so lookup goes by the code
     * field through findByCode.
     */
    enum StatusMessage {
        INVALID_CREDENTIALS("INVALID_CREDENTIALS", "Incorrect license server group URL.", "Contact license server administrator."),
        SEATS_EXHAUSTED("SEATS_EXHAUSTED", "No free seats available.", "Contact license server administrator."),
        OFFLINE_LEASE_FORBIDDEN("OFFLINE_LEASES_FORBIDDEN", "Your license server does not permit offline usage.", "Contact license server administrator."),
        SIGNATURE_ERROR("SIGNATURE_ERROR", "License Server communication failed: invalid signature."),
        INVALID_SUBNET("INVALID_SUBNET", "Current subnet access not permitted.", "Contact license server administrator."),
        LEASE_EXPIRED("LEASE_EXPIRED", "License Server lease expired."),
        OPTIMISTIC_LOCKING_EXCEPTION("OPTIMISTIC_LOCKING_EXCEPTION", "Temporary server failure.", "Please try again."),
        SUCCESS("SUCCESS", "License Server connection successful."),
        EMAIL_REQUIRED("EMAIL_REQUIRED", "Email address required.", "Activate using valid email."),
        INVALID_EMAIL("INVALID_EMAIL", "Invalid email.", "Activate using valid email."),
        
        SEAT_RESERVED("SEAT_RESERVED", "Cannot acquire seat. Seat reserved by another device."),
        SEAT_RESERVED_LESS_THAN_HOUR_AGO("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "Activation failed. Previous activation occurred less than 1h ago.", "Try again later."),
        SEAT_RESERVED_OFFLINE_LEASE_EXISTS("SEAT_RESERVED_OFFLINE_LEASE_EXISTS", "Cannot acquire seat. Offline seat is active on another device.", "Return offline seat on the other device."),
        REBEL_USER_EMAILS_DONT_MACH("EMAILS_DONT_MATCH", "Device already activated.", "Contact license server administrator."),
        REBEL_USER_BLOCKED("REBEL_USER_BLOCKED", "User blocked.", "Contact license server administrator."),
        REBEL_CLIENT_PENDING("REBEL_CLIENT_PENDING", "Email not verified. Verification link sent to email provided. Click it to activate."),
        REBEL_CLIENT_CONFIRMED("REBEL_CLIENT_CONFIRMED", "License activated successfully."),
        REBEL_CLIENT_TIMED_OUT("REBEL_CLIENT_TIMED_OUT", "Activation timed out. Please try again."),
        REBEL_CLIENT_ACTIVATED("REBEL_CLIENT_ACTIVATED", "Email confirmed. You can now activate JRebel."),
        REBEL_CLIENT_NEW("REBEL_CLIENT_NEW", ""),
        CONFIRMATION_EMAIL_FAILED("CONFIRMATION_EMAIL_FAILED", "Validation email sending failed.", "Contact license server administrator."),
        REBEL_CLIENTS_LIMIT_EXCEEDED("REBEL_CLIENTS_LIMIT_EXCEEDED", "Device limit exceeded for this License Server user.");

        private final String code;
        private final String summary;
        private final String hint;

        /**
         * The two-argument form leaves the hint null, and messageFor passes that null hint into
         * the LicensingMessage.
         */
        StatusMessage(String code, String summary) {
            this(code, summary, null);
        }

        StatusMessage(String code, String summary, String hint) {
            this.code = code;
            this.summary = summary;
            this.hint = hint;
        }
        
        /** @return status matching the given code if found, {@code null} otherwise */
        private static StatusMessage findByCode(String code) {
            // Linear scan over the constants in declaration order; the first entry whose code
            // matches is returned.
            for (StatusMessage msg : values()) {
                if (msg.code.equals(code)) {
                    return msg;
                }
            }
            return null;
        }
    }
}

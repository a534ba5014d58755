/*
 * Holds a message as an array of display lines plus a severity level, either error or warning.
 * Shared constants cover the known license problems, and of() wraps any single line as an error.
 * getText() joins the lines for logging, and formatAll() quotes each message and joins a list of
 * them with semicolons.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * These license messages are mostly errors. It can be that there are multiple of them.
 *  
 *
 */
public class LicenseMessage {

    /**
     * The private factory methods below build these constants at class load. Checks attach these
     * shared instances to a license rather than creating new ones.
     */
    public static final LicenseMessage EXPIRED = createExpired();
    public static final LicenseMessage REVOKED = createRevoked();
    public static final LicenseMessage NOT_VALID_YET = createNotValidYet();
    public static final LicenseMessage MULTI_SEAT_DEPRECATED = createMultiSeat();
    public static final LicenseMessage FLOATING_DISABLED = createFloating();
    public static final LicenseMessage DISCONTINUED = createDiscontinued();
    public static final LicenseMessage LEGACY_SERVER_ERROR = createLegacyError();
    public static final LicenseMessage LEGACY_SERVER_WARNING = createLegacyWarning();

    private String[] lines;
    private MessageLevel level;

    private LicenseMessage(String[] lines, MessageLevel level) {
        this.lines = lines;
        this.level = level;
    }

    /**
     * Used for ad hoc texts such as exception messages; the level is always ERROR.
     */
    public static LicenseMessage of(String line) {
        return new LicenseMessage(new String[] { line }, MessageLevel.ERROR);
    }

    /**
     * Returns the internal array itself rather than a copy, so callers share it.
     */
    public String[] getLines() {
        return this.lines;
    }

    public boolean isError() {
        return this.level.isError();
    }

    /**
     * Each line is followed by one space, so the result ends with a trailing space; for example,
     * lines {" A", " B"} give " A  B ".
     */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (String line : this.lines) {
            sb.append(line).append(" ");
        }
        return sb.toString();
    }

    /**
     * The list is raw, so every element must be a LicenseMessage or the cast fails. Two messages
     * with texts "x " and "y " give 'x '; 'y ', and an empty list gives an empty string.
     */
    public static String formatAll(List messages) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < messages.size(); i++) {
            LicenseMessage msg = (LicenseMessage) messages.get(i);
            if (i > 0) {
                sb.append("; ");
            }
            sb.append("'" + msg.getText() + "'");
        }
        return sb.toString();
    }

    private static LicenseMessage createExpired() {
        String[] lines = new String[] { " ERROR: YOUR JREBEL LICENSE HAS EXPIRED!" };
        return new LicenseMessage(lines, MessageLevel.ERROR);
    }

    private static LicenseMessage createRevoked() {
        String[] lines = new String[] { " ERROR: YOUR LICENSE IS REVOKED!" };
        return new LicenseMessage(lines, MessageLevel.ERROR);
    }

    private static LicenseMessage createNotValidYet() {
        String[] lines = new String[] { " ERROR: YOUR JREBEL LICENSE IS NOT VALID YET!" };
        return new LicenseMessage(lines, MessageLevel.ERROR);
    }

    /**
     * Warning level, so checkSeats attaches this message and returns without denying the license.
     */
    private static LicenseMessage createMultiSeat() {
        String[] lines = new String[] {
                " WARNING: USING MULTI-SEAT LICENSES WITHOUT LICENSE SERVER IS DEPRECATED!",
                " You have a license type that needs to be replaced in order to update", " to the next major release of JRebel. Please contact us to get your free ", " replacement licenses.   Please read more at http://vendor.example/licensing" };
        return new LicenseMessage(lines, MessageLevel.WARNING);
    }

    private static LicenseMessage createFloating() {
        String[] lines = new String[] { " ERROR: USING FLOATING LICENSES LOCALLY IS DISABLED!",
                " Your license should be used with the freely available license server!", " ",
                " Please read more about how you can fix this at http://vendor.example/licensing" };
        return new LicenseMessage(lines, MessageLevel.ERROR);
    }

    private static LicenseMessage createDiscontinued() {
        String[] lines = new String[] {
                " WARNING: We have discontinued issuing perpetual JRebel licenses.",
                " You will continue to receive updates until the next major release.", " ",
                " Please read more about what this means to you at http://vendor.example/licensing" };
        return new LicenseMessage(lines, MessageLevel.WARNING);
    }

    private static LicenseMessage createLegacyError() {
        String[] lines = new String[] { " ERROR: LEGACY LICENSE SERVER (VERSIONS 1.x) DEPRECATED!", " ",
                " Please upgrade to License Server version 2.x" };
        return new LicenseMessage(lines, MessageLevel.ERROR);
    }

    /**
     * Same content as the legacy error message but at warning level; checkLegacyServer chooses
     * between the two based on the legacy-server setting.
     */
    private static LicenseMessage createLegacyWarning() {
        String[] lines = new String[] { " WARNING: LEGACY LICENSE SERVER (VERSIONS 1.x) IS DEPRECATED!", " ",
                " Please upgrade to License Server version 2.x" };
        return new LicenseMessage(lines, MessageLevel.WARNING);
    }
}

/*
 * Builds and shows an HTML info balloon with the outcome of a license activation, held as an
 * Either whose left side carries a message and whose right side carries license info. show asks
 * getText for the text. getText uses the success summary from getSuccess when the right side holds
 * a valid license, and otherwise the left message or a fixed failure line. An empty text
 * suppresses the balloon. getSuccess returns empty text after showing its own error balloon when
 * building the summary throws.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseInfoFormatter;

/**
 * Shows the popup with the license activation result.
 */
public class ActivationPopup {
    private static final Log log = Log.getInstance(ActivationPopup.class);
    private Either<String, Licensing.SDKLicenseInfo> result;
    /**
     * Long date style in English, so the expiry shows with a spelled-out month name instead of
     * numeric fields.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

    public ActivationPopup(Either<String, Licensing.SDKLicenseInfo> result) {
        this.result = result;
    }

    /**
     * Shows the popup with the license activation result.
     */
    public void show() {
        String text = getText();
        // Empty text comes only from getSuccess failing, and that path has already shown an error
        // balloon.
        if (text.isEmpty()) {
            return;
        }
        // A right side whose license is not valid shows nothing, even though getText produced a
        // message for it.
        if (result.isLeft() || result.getRight().isValid()) {
            new IdeaBalloon(text, org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO, false).show();
        }
    }

    /**
     * @return The text to show in the popup based on license activation result.
     */
    private String getText() {
        if (result.isRight() && result.getRight().isValid()) {
            return getSuccess();
        }
        else if (result.getLeft() != null) {
            return result.getLeft();
        }
        else {
            return "Failed to validate license.";
        }
    }

    /**
     * @return The text to show in the popup in case of successful license activation.
     */
    private String getSuccess() {
        try {
            Licensing.SDKLicenseInfo info = result.getRight();
            String validUntil = "";
            String validUntilInf = "";
            // License source value 1 never gets a "Valid until" line, whatever its date.
            if (info.getLicenseSource() != 1) {
                // A missing date or one equal to Long.MAX_VALUE counts as no expiry, so both parts
                // stay empty and the summary ends with a bare line break.
                if (info.getValidUntil() != null && info.getValidUntil().getTimeInMillis() != Long.MAX_VALUE) {
                    validUntil = "Valid until: ";
                    validUntilInf = dateFormat.format(info.getValidUntil().getTime());
                }
            }
            // The "Registered to" line, including its break, is added only when a licensee name
            // exists.
            boolean named = info.getLicenseeName() != null;
            String text = compose(
                    "<b>License successfully activated</b>",
                    "<br/>",
                    named ? "Registered to: " : "",
                    named ? info.getLicenseeName() : "",
                    named ? "<br/>" : "",
                    "License type: ",
                    LicenseInfoFormatter.translateLicenseType(info.getLicenseType()),
                    "<br/>",
                    "License source: ",
                    LicenseInfoFormatter.translateLicenseSource(info.getLicenseSource()),
                    "<br/>",
                    validUntil,
                    validUntilInf,
                    "<br/>"
            );
            return text;
        }
        catch (Exception e) {
            // Any failure while reading the license info is logged and reported in its own error
            // balloon, and the empty return stops show from adding a second one.
            log.error(e);
            new IdeaBalloon("Unknown error occurred.<br />.", Level.ERROR, false).show();
            return "";
        }
    }

    /**
     * Helper to concatenate passed in strings.
     *
     * @return Concatenated result.
     */
    private String compose(String ... parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s);
        }
        return sb.toString();
    }
}

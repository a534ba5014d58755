/*
 * Builds the semicolon-joined response strings for license replies and checks a signature over
 * them. buildResponse gives id;status;body;false, and buildExtendedResponse gives
 * id;status;body;true followed by the activation and expiration values. isValidResponse prefixes
 * the installation GUID, decodes the signature and verifies it against the bytes of that text.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class LicenseResponse {
    private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");
    private static final String SEPARATOR = ";";

    public static String buildResponse(String restResponse, String id, String status) {
        String offline = Boolean.FALSE.toString();
        String response = id + ";" + status + ";" + restResponse + ";" + offline;
        log.trace("Reconstructed server response: '{}'", response);

        return response;
    }

    public static String buildExtendedResponse(String restResponse, Long activatedAt, Long expirationDate, String id, String status) {
        String offline = Boolean.TRUE.toString();
        // String.valueOf turns a null Long into the text null; for example, activatedAt 1000 and
        // expirationDate null end the string with ;true;1000;null.
        String response = id + ";" + status + ";" + restResponse + ";" + offline + ";" + longToString(activatedAt) + ";" + longToString(expirationDate);
        log.trace("Reconstructed server response: '{}'", response);

        return response;
    }

    public static boolean isValidResponse(String response, String signature) {
        // The signed text is the installation GUID, a semicolon, then the response, so a signature
        // made for another installation does not verify.
        String reconstructedResponse = InstallationGuidHolder.getInstallationGuid() + ";" + response;
        byte[] sig = ByteCodec.decode(signature);

        // getBytes uses the platform default charset, so the text has to encode the same way it
        // did when it was signed.
        boolean responseValid = SignatureVerifier.verify(reconstructedResponse.getBytes(), sig);
        if (!responseValid) {
            // Failures are logged at info, so a rejected response shows up without trace logging.
            log.info("Reconstructed server response: '{}' valid: {}", reconstructedResponse, responseValid);
        } else {
            log.trace("Reconstructed server response: '{}' valid: {}", reconstructedResponse, responseValid);
        }
        return responseValid;
    }

    private static String longToString(Long dateInMilliseconds) {
        return String.valueOf(dateInMilliseconds);
    }
}

/*
 * Rebuilds the semicolon-joined text a license server signed and checks a signature over it with
 * RsaVerifier. There are two layouts: a short one ending in false, and a lease form ending in true
 * plus two timestamps. The caller builds one, then passes it to isValidResponse, which prefixes
 * the local installation GUID before verifying.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class ServerResponse
{

    private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

    private static final String SEPARATOR = ";";

    /**
     * Reconstructs the server response for checking the signature
     */
    public final static String buildResponse(String guid, String expirationStatus, String product) {
        String isLease = Boolean.FALSE.toString();
        // Example: guid g, status s and product p give s;p;g;false.
        String response = expirationStatus + SEPARATOR + product + SEPARATOR + guid + SEPARATOR + isLease;
        log.trace("Reconstructed server response: '{}'", response);
        return response;
    }

    public final static String buildExtendedResponse(String guid,
                                                     Long firstIssued,
                                                     Long leaseStartedAt,
                                                     String expirationStatus,
                                                     String product) {
        String isLease = Boolean.TRUE.toString();
        // Example: firstIssued 5 and a null leaseStartedAt give s;p;g;true;5;null.
        String response = expirationStatus + SEPARATOR + product + SEPARATOR + guid + SEPARATOR + isLease + SEPARATOR
                          + longToString(firstIssued) + SEPARATOR + longToString(leaseStartedAt);
        log.trace("Reconstructed server response: '{}'", response);
        return response;
    }

    /**
     * Checks if the server response is valid
     */
    public final static boolean isValidResponse(String response, String signature) {
        boolean isValid = false;
        // the installation guid is prepended before verifying the signature
        response = InstallationGuid.getGuid() + SEPARATOR + response;
        // The signature text is decoded with ByteEncoding, the same decoding used for the embedded
        // key bytes.
        byte[] sigBytes = ByteEncoding.decode(signature);
        // Bytes come from the platform default charset; with installation GUID I, the check covers
        // I;s;p;g;false.
        isValid = RsaVerifier.verify(response.getBytes(), sigBytes);

        // Failures are logged at info so they appear in normal logs; successes only at trace.
        if (!isValid) {
            log.info("Reconstructed server response: '{}' valid: {}", response, isValid);
        } else {
            log.trace("Reconstructed server response: '{}' valid: {}", response, isValid);
        }

        return isValid;
    }

    private static String longToString(Long dateInLong) {
        // a null value becomes "null"
        return String.valueOf(dateInLong);
    }
}

/*
 * Rebuilds the semicolon-separated text that a license server response is signed over and checks
 * it against a signature. The build methods join uuid, message, status and a leased flag, and
 * leased responses also get expiration and issued times. isValidResponse prefixes the text with
 * SignedResponsePrefix.get(), decodes the signature, and passes both to ResponseSignature.verify.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class LicenseResponse {
	
	  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

	  private static final String SEPARATOR = ";";

	  public static String buildResponse(String status, String uuid, String message)
	  {
	    String leased = Boolean.FALSE.toString();

	    // Field order matters because the signature covers this exact string. For example, uuid
	    // u1, message m and status SUCCESS give u1;m;SUCCESS;false.
	    String response = uuid + 
	      ';' + message + 
	      ';' + status + 
	      ';' + leased;

	    logger.trace("Reconstructed server response: '{}'", new Object[] { response });
	    return response; }

	  public static String buildLeasedResponse(String status, Long expiration, Long issued, String uuid, String message) {
	    String leased = Boolean.TRUE.toString();

	    // A null expiration or issued value becomes the text null through String.valueOf.
	    String expirationStr = toLongString(expiration);
	    String issuedStr = toLongString(issued);
	    String response = uuid + 
	      ';' + message + 
	      ';' + status + 
	      ';' + leased + 
	      ';' + expirationStr + 
	      ';' + issuedStr;

	    logger.trace("Reconstructed server response: '{}'", new Object[] { response });
	    return response; }

	  public static boolean isValidResponse(String response, String signature) {
	    String signedResponse = SignedResponsePrefix.get() + ';' + response;
	    byte[] sign = SignatureEncoding.decode(signature);
	    // The bytes come from the platform default charset.
	    boolean valid = ResponseSignature.verify(signedResponse.getBytes(), sign);
	    // Failed checks are logged at info, while successful ones are logged only at trace.
	    if (!valid) {
	      logger.info("Reconstructed server response: '{}' valid: {}", new Object[] { signedResponse, Boolean.valueOf(valid) });
	    }
	    else logger.trace("Reconstructed server response: '{}' valid: {}", new Object[] { signedResponse, Boolean.valueOf(valid) });
	    return valid;
	  }
	  
	  private static String toLongString(Long l) {
	    return String.valueOf(l);
	  }

}

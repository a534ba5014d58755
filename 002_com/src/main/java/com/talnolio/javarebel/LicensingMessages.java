/*
 * Turns server result codes into LicensingMessage objects. build looks the code up in
 * LicenseStatus and formats its message with an optional argument. For unknown codes it falls back
 * to the server description or a generic "Connection failed" text. forCodeWithEmail swaps the
 * pending code for its email variant when an email is known.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingMessages {
  public static LicensingMessage forCode(String code) {
    return build(code, null, null);
  }

  public static LicensingMessage forCodeWithEmail(String code, Object message, String description) {
    // The email comes from the message argument when that is a String, otherwise from
    // LicensingConfig. If neither yields one, the plain code is built with the description.
    if (code.equals("REBEL_CLIENT_PENDING")) {
      String email = null;
      if (message instanceof String) {
        email = (String) message;
      }
      if (email == null) {
        email = LicensingConfig.getLicenseEmail();
      }
      if (email != null) {
        return build("REBEL_CLIENT_PENDING_EMAIL", null, email);
      }
    }

    return build(code, null, description);
  }

  /**
   * For a known code the third argument becomes the String.format argument of the status message.
   * When it is null, the message is used unformatted.
   */
  public static LicensingMessage build(String serverMessage, String serverDescription, String serverStatusCode) {
    LicenseStatus statusCode = LicenseStatus.fromCode(serverMessage);
    if (statusCode != null) {
      return serverStatusCode == null ?
          new LicensingMessage(statusCode.message, statusCode.hint) :
          new LicensingMessage(String.format(statusCode.message, serverStatusCode), statusCode.hint);
    }

    if (serverDescription != null) {
      return new LicensingMessage(serverDescription);
    } else {
      return new LicensingMessage("Connection failed. Reason unknown. " + serverMessage);
    }
  }
}

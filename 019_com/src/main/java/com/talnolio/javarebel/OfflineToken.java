/*
 * Checks and stores persistent (off-line) license tokens. The full signed server response body is
 * kept through LicenseStore, and parseExpiry verifies it again each time it is read. A token
 * counts only if it is marked persistent, the current time lies within validFrom..validUntil, the
 * span is at most 360 hours, and the RSA/SHA-1 signature over the rebuilt data matches
 * LicenseKeyPair.loadShortKey. hasValidStoredToken removes a stored token that fails any of these
 * checks.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.LicenseKeyPair;

import java.util.Calendar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class OfflineToken {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS1");

  public static final int MAX_VALID_HOURS = 360;

  /**
   * The token is stored only when parseExpiry accepts it. Any exception, including one from
   * saving, yields false.
   */
  public static boolean saveIfValid(String tokenData) {
    try {
      Calendar expiry = parseExpiry(tokenData);
      if (expiry == null) {
        return false;
      }
      LicenseStore.saveToken(tokenData);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Called first by LicenseChecker.contactServers. A stored token that has expired or fails
   * verification is cleared from the store, while a null token is left alone.
   */
  public static boolean hasValidStoredToken() {
    String stored = LicenseStore.getToken();
    boolean valid = parseExpiry(stored) != null;

    if (!valid && stored != null) {
      LicenseStore.clearToken();
    }

    return valid;
  }

  public static Calendar getStoredExpiry() {
    String stored = LicenseStore.getToken();
    return parseExpiry(stored);
  }

  private static Calendar parseExpiry(String tokenData) {
    if (tokenData == null) {
      return null;
    }
    try {
      JSONObject json = (JSONObject) JSONValue.parse(tokenData);

      String status = new String(parseByteArray(json.get("status").toString()));
      Object $validityPeriod = json.get("tokenValidityPeriod");
      String validityPeriod = $validityPeriod == null ? null : new String(parseByteArray($validityPeriod.toString()));
      boolean persistent = json.get("persistent") != null;
      if (!persistent) {
        return null;
      }
      long validFrom = Long.parseLong(new String(parseByteArray(json.get("validFrom").toString())));
      long validUntil = Long.parseLong(new String(parseByteArray(json.get("validUntil").toString())));
      long currentTimeMillis = System.currentTimeMillis();
      // Example: validFrom 1,000 and validUntil 5,000 are accepted at times 1,000 through 5,000
      // inclusive.
      if (currentTimeMillis < validFrom || validUntil < currentTimeMillis) {
        return null;
      }
      // 360 * 60 * 60 * 1000 = 1,296,000,000, which fits in int before it is widened for the
      // addition to the long validFrom.
      if (validUntil > validFrom + MAX_VALID_HOURS * 60 * 60 * 1000) {
        return null;
      }
      byte[] signature = parseByteArray(json.get("signature").toString());

      String kk = HashUtils.hash(System.getProperty("user.home", "user.home not found"));
      String data;

      // Same layout as the persistent case in LicenseChecker.parseResponse, with no distribution
      // name. persistent is always true here, so the last branch always applies.
      data = RebelSettings.getUserName() + ";" + kk + ";" + status + ";" +
          (validityPeriod != null ?
              (validityPeriod + ";") :
              "") +
          (persistent ?
              ("persistent;" + validFrom + ";" + validUntil + ";") :
              "");
      LOG.info("Signing data: {}", data);
      RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
      // This checks the same body with the short key, while parseResponse checked it with
      // LicenseVerifier.verifyWithPrimaryKey.
      verifier.init(false, LicenseKeyPair.loadShortKey());
      // getBytes uses the platform default charset.
      verifier.update(data.getBytes(), 0, data.getBytes().length);

      if (!verifier.verifySignature(signature)) {
        return null;
      }
      Calendar instance = Calendar.getInstance();
      instance.setTimeInMillis(validUntil);
      return instance;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Turns a bracketed, comma-separated list such as "[1,-2,3]" into the bytes 1, -2, 3. null gives
   * an empty array. Elements that are not valid bytes are logged and left as 0, so "[]" gives one
   * 0 byte with a warning.
   */
  private static byte[] parseByteArray(String source) {
    if (source == null) {
      return new byte[0];
    }
    if (source.startsWith("[")) {
      source = source.substring(1);
    }
    if (source.endsWith("]")) {
      source = source.substring(0, source.length() - 1);
    }
    String[] bits = source.split(",");
    byte[] result = new byte[bits.length];
    for (int i = 0; i < bits.length; i++) {
      try {
        result[i] = Byte.parseByte(bits[i]);
      } catch (NumberFormatException e) {
        LOG.warn("Unable to parse JSON byte array. Invalid element " + bits[i]);
        LOG.warn("Input string was " + source);
      }
    }
    return result;
  }

}

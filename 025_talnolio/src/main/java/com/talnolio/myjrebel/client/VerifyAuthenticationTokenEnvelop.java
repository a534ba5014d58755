/*
 * Holds a parsed token verification response together with the token and client nonce that
 * produced it. The constructor decodes status, signature, server randomness and product
 * description from the JSON. validateSignature rebuilds the string the server signed and checks it
 * against the signature, and saveAuthenticationToken stores the token in persistent preferences.
 */
package com.talnolio.myjrebel.client;

import com.talnolio.myjrebel.client.util.ByteUtil;
import com.talnolio.myjrebel.client.util.CryptoUtil;
import com.talnolio.myjrebel.client.util.JsonUtil;
import com.talnolio.myjrebel.client.util.PersistentPreferencesUtil;

import java.util.prefs.BackingStoreException;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyAuthenticationTokenEnvelop {

  private static final Logger log = LoggerFactory.getLogger(VerifyAuthenticationTokenEnvelop.class);

  private static final String JSON_KEY_REQEUST_STATUS = "status";
  private static final String JSON_KEY_PRODUCT_DESCRIPTION = "productDescription";
  private static final String JSON_KEY_RANDOMNESS_FROM_SERVER = "randomnessFromServer";
  private static final String JSON_KEY_SIGNATURE = "signature";
  
  public static enum Status {
    SUCCESS,
    FAILURE;
  }
  
  private String statusString;
  private Status status;
  private String productDescription;
  private String authenticationTokenBase64;
  private byte[] signature;
  private String randomnessFromClientString;
  private byte[] randomnessFromServerBytes;

  public VerifyAuthenticationTokenEnvelop(JSONObject jsonData,
                                          String authBase64, 
                                          String randomFromClient) {
    this.randomnessFromClientString = randomFromClient;
    this.authenticationTokenBase64 = authBase64;
    statusString = JsonUtil.extractStringFromJsonObject(jsonData, JSON_KEY_REQEUST_STATUS);
    // valueOf accepts only the exact text SUCCESS or FAILURE; any other text throws
    // IllegalArgumentException and a null status throws NullPointerException, so construction
    // fails.
    status = Status.valueOf(statusString);
    signature = JsonUtil.extractBytesFromJsonObject(jsonData, JSON_KEY_SIGNATURE);
    randomnessFromServerBytes = JsonUtil.extractBytesFromJsonObject(jsonData, JSON_KEY_RANDOMNESS_FROM_SERVER);
    productDescription = JsonUtil.extractStringFromJsonObject(jsonData, JSON_KEY_PRODUCT_DESCRIPTION);
  }
  
  public String getProductDescription() {
    return productDescription;
  }
  
  public boolean validateSignature() {
    try {
      String stringSignedByServer = constructStringSignedByServer();
      log.debug("String signed by server (probably) was: '" + stringSignedByServer + "'");
      // Any exception thrown while building or checking the string makes the method return false
      // rather than propagate.
      boolean oneByteArrayAboveNotNull = CryptoUtil.validateSignature(stringSignedByServer, signature); 
      if (!oneByteArrayAboveNotNull) {
        log.info("Signature verification exception");
        return false;
      } 
      log.debug("Signature OK!");
      return true;
    } catch (Exception e) {
      log.info("exception while validating JSON response signature:", e);
      return false;
    }
  }
  
  public boolean isStatusSuccess() {
    // Compared on the enum, so FAILURE gives false; status cannot be null here because the
    // constructor would have thrown.
    return Status.SUCCESS.equals(status);
  }
  
  @Override
  public String toString() {
    return new StringBuilder()
      .append("AuthenticationTokenEnvelop[")
      .append("status=").append(statusString).append("; ")
      .append("randomnessFromServer=").append(ByteUtil.bytesToBase64(randomnessFromServerBytes)).append("; ")
      .append("productDescription=").append(productDescription)
      .append("]")
      .toString();
  }
  
  /**
   * Format is status;clientNonce;serverRandomBase64, for example SUCCESS;abc=;xyz=; it must match
   * what the server signed, so neither the order nor the ';' separators can change.
   */
  private String constructStringSignedByServer() {
    return statusString + ";" + randomnessFromClientString + ";" + ByteUtil.bytesToBase64(randomnessFromServerBytes);
  }
  
  public void saveAuthenticationToken() throws BackingStoreException {
    // The token is stored as decoded bytes; the description is written only when the response
    // carried one, otherwise the stored description is left untouched.
    PersistentPreferencesUtil.saveAuthenticationToken(ByteUtil.base64ToBytes(authenticationTokenBase64));
    if (productDescription != null) {
      PersistentPreferencesUtil.saveProductDescription(productDescription);
    }
  }
 
}

package com.talnolio.javarebel.idea.plugin.myjrebel;

import com.talnolio.myjrebel.client.HttpService;
import com.talnolio.myjrebel.client.ReferralUrlEnvelope;
import com.talnolio.myjrebel.client.VerifyAuthenticationTokenEnvelop;
import com.talnolio.myjrebel.client.util.ByteUtil;
import com.talnolio.myjrebel.client.util.PersistentPreferencesUtil;

import java.util.prefs.BackingStoreException;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * A convenience client-level interface over {@link HttpService}.
 * 
 */
public class MyJRebelClient {

  /**
   * Defaults, replaced by the rebel.myjrebel.host and rebel.myjrebel.port custom properties when
   * those are set.
   */
  private static final String HOST = "my.jrebel.com";
  private static final int PORT = 443;

  /**
   * See {@link PersistentPreferencesUtil#hasAuthenticationToken} for description.
   * 
   * @return is authentication token present in Java global preference storage
   * @see PersistentPreferencesUtil#hasAuthenticationToken
   */
  public boolean hasAuthenticationToken() {
    return PersistentPreferencesUtil.hasAuthenticationToken();
  }

  /**
   * See {@link PersistentPreferencesUtil#hasSubscriptionToken} for description.
   * 
   * @return is subscription token present
   * @see PersistentPreferencesUtil#hasSubscriptionToken
   */
  public boolean hasSubscriptionToken() {
    return PersistentPreferencesUtil.hasSubscriptionToken();
  }

  /**
   * See {@link HttpService#getReferralUrl} for description.
   * 
   * @return envelope from that request or <code>null</code>
   * @see HttpService#getReferralUrl
   */
  public ReferralUrlEnvelope getReferralUrl() {
    // With no stored token, no request is made and null is returned.
    byte[] authTokenBytes = PersistentPreferencesUtil.retrieveAuthenticationToken();
    if (authTokenBytes != null) {
      HttpService service = new HttpService(getHost(), getPort());
      // The stored token bytes are sent Base64-encoded.
      return service.getReferralUrl(ByteUtil.bytesToBase64(authTokenBytes));
    }

    return null;
  }

  /**
   * Verifies the given token with the server and stores the authentication token to local preferences.
   * 
   * @param signedAppCookie the token to verify
   * 
   * @return string describing an error or <code>null</code> if operation was successful
   */
  public String processAuthenticationToken(String signedAppCookie) {
    HttpService service = new HttpService(getHost(), getPort());
    // A null envelope is reported as a connection failure.
    VerifyAuthenticationTokenEnvelop envelope = service.verifyAuthenticationToken(signedAppCookie);
    if(envelope == null) {
      return "Failed to connect with the MyJRebel server!";
    }
    // The signature is checked before the status, so a token is saved only from a verified and
    // successful reply.
    if(envelope.validateSignature()) {
      if(envelope.isStatusSuccess()) {
        try {
          envelope.saveAuthenticationToken();
          return null;
        } catch (BackingStoreException e) {
          return "Failed to save authentication token to local Java preferences!";
        }
      } else
        return "Invalid authentication token!";
    }
    return "Response received, but server signature could not be verified!";
  }
  
  public String getHost() {
    String custom = JRebelConfiguration.getDefault().getCustomProperty("rebel.myjrebel.host");
    // Any non-null override is used as given.
    return custom != null ? custom : HOST;
  }
  
  public int getPort() {
    try {
    String custom = JRebelConfiguration.getDefault().getCustomProperty("rebel.myjrebel.port");
    // A non-numeric override falls back to PORT. The numeric range is not checked.
    return custom == null ? PORT : Integer.parseInt(custom);
    } catch (NumberFormatException ignore) {
      return PORT;
    }
  }
  
}

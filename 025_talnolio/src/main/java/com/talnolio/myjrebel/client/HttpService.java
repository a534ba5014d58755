/*
 * Talks to remote services through Apache Commons HttpClient: a plain reachability check, a token
 * verification request and a referral link request. Both request methods send the token plus a
 * fresh 8-byte random value as query parameters, return null on a non-200 status or any exception,
 * and otherwise parse the body as JSON into an envelope object. Each call builds its own
 * HttpClient; only the HTTPS protocol definition is shared.
 */
package com.talnolio.myjrebel.client;

import com.talnolio.jrebel.https.ZTSSLProtocolSocketFactory;
import com.talnolio.myjrebel.client.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpService {
  
  private static final Logger log = LoggerFactory.getLogger(HttpService.class);

  /**
   * HTTPS on port 443 through the project's own socket factory; passing it to setHost makes
   * requests use this factory instead of the default protocol.
   */
  private static final Protocol myhttps = new Protocol("https", new ZTSSLProtocolSocketFactory(), 443);

  private final String host;
  private final int port;
  
  public HttpService(String host, int port) {
    this.host = host;
    this.port = port;
  }
  
  /**
   * Returns true only for a 200 response from the fixed update host over plain HTTP; any
   * exception, including a connection failure, yields false.
   */
  public boolean pingRegistrationServer() {
    HttpClient http = new HttpClient();
    http.getHostConfiguration().setHost("update.vendor.example", 80);
    GetMethod get = new GetMethod("http://update.vendor.example/");
    try {
      int responseCode = http.executeMethod(get);
      // The body is read before the connection is released.
      get.getResponseBody();
      get.releaseConnection();
      
      return responseCode == 200;
    } catch (Exception e) {
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public VerifyAuthenticationTokenEnvelop verifyAuthenticationToken(String authTokenBase64) {
    log.info("Verifyign authentication token");
    
    long start = System.currentTimeMillis();
    
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    HttpClient httpclient = new HttpClient();
    
    httpclient.getHostConfiguration().setHost(host, port, myhttps);
    
    // Client nonce: the server's signature covers it, so it is handed to the envelope for
    // validateSignature to rebuild the signed string.
    byte[] randomnessFromClient = ByteUtil.getRandomByteArray(8);
    String randomnessFromClientString = ByteUtil.bytesToBase64(randomnessFromClient);
    
    params.add(new NameValuePair("authenticationTokenBase64", authTokenBase64)); 
    params.add(new NameValuePair("randomnessFromClient", randomnessFromClientString));
    
    GetMethod httpget = new GetMethod("/headless/verify-authentication-token");
    NameValuePair[] paramsArray = (NameValuePair[]) params.toArray(new NameValuePair[params.size()]);   
    httpget.setQueryString(paramsArray);
    try {
      int statusCode = httpclient.executeMethod(httpget);
      if (statusCode != 200) {
        log.warn("HTTP GET failed with: " + httpget.getStatusLine());
        return null;
      }
      String tmp = httpget.getResponseBodyAsString();
      // An exception from parsing or from building the envelope, such as an unrecognised status
      // value, is caught below and gives null.
      JSONObject jsonEnvelopData = (JSONObject) JSONValue.parse(tmp);      
      VerifyAuthenticationTokenEnvelop envelop = 
          new VerifyAuthenticationTokenEnvelop(jsonEnvelopData, authTokenBase64, randomnessFromClientString);
      log.debug("Response is: " + envelop);
      return envelop;
    } catch (Exception e) {
      log.warn("HTTPS communication failed!", e);
      return null;
    } finally {
      // Runs on every path, including the early null return, so the connection is released and the
      // round trip logged each time.
      httpget.releaseConnection();
      long roundtripTime = System.currentTimeMillis() - start;
      log.debug("MyJRebel rountrip took " + roundtripTime + "ms; releasing connection");
    }
  }

  @SuppressWarnings("unchecked")
  public ReferralUrlEnvelope getReferralUrl(String authTokenBase64) {
    log.info("Requesting referral url");
    
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    HttpClient httpclient = new HttpClient();
    
    // Unlike verification, this request goes to a fixed account host on port 443 rather than the
    // configured host and port.
    httpclient.getHostConfiguration().setHost("account.vendor.example", 443, myhttps);
    
    byte[] randomnessFromClient = ByteUtil.getRandomByteArray(8);
    String randomnessFromClientString = ByteUtil.bytesToBase64(randomnessFromClient);
    
    params.add(new NameValuePair("authenticationTokenBase64", authTokenBase64));
    params.add(new NameValuePair("randomnessFromClient", randomnessFromClientString));
    
    GetMethod httpget = new GetMethod("/headless/referral-url");
    NameValuePair[] paramsArray = (NameValuePair[]) params.toArray(new NameValuePair[params.size()]);   
    httpget.setQueryString(paramsArray);
    try {
      int statusCode = httpclient.executeMethod(httpget);
      if (statusCode != 200) {
        log.warn("HTTP GET failed with: " + httpget.getStatusLine());
        return null;
      }
      
      String tmp = httpget.getResponseBodyAsString();
      JSONObject jsonEnvelopData = (JSONObject)JSONValue.parse(tmp);      
      // The nonce is sent but not passed on, so this response is not signature-checked.
      ReferralUrlEnvelope envelope = new ReferralUrlEnvelope(jsonEnvelopData);
      log.debug("Response is: " + envelope);
      return envelope;
    } catch (Exception e) {
      log.warn("HTTPS communication failed!", e);
      return null;
    } finally {
      httpget.releaseConnection();
    }
  }

}

/*
 * Holds the referral link and the point count parsed from a referral response.
 */
package com.talnolio.myjrebel.client;

import org.json.simple.JSONObject;

public class ReferralUrlEnvelope {
  
  private static final String JSON_KEY_REFERRAL_URL = "referralUrl";
  private static final String JSON_KEY_POINTS = "points";
  
  public final String referralUrl;
  
  public final int points;
  
  public ReferralUrlEnvelope(JSONObject jsonData) {
    referralUrl = (String)jsonData.get(JSON_KEY_REFERRAL_URL);
    // json-simple parses whole numbers as Long; a missing points key gives 0, and intValue keeps
    // only the low 32 bits.
    Long pointsRaw = (Long)jsonData.get(JSON_KEY_POINTS);
    points = pointsRaw != null ? pointsRaw.intValue() : 0;
  }  
  
}

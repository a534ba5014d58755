/*
 * Extends the HttpClient default authentication strategy so that each scheme it selects is
 * returned wrapped in a ProxyAuthSchemeWrapper holding a reference back to this strategy, whose
 * constructor arguments are only stored here.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthChallenge;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthScheme;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.ChallengeType;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.DefaultAuthenticationStrategy;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AuthChallengeWrapper extends DefaultAuthenticationStrategy {

  final Map challenges;
  final AuthenticationHandler owner;

  AuthChallengeWrapper(Map challenges, AuthenticationHandler owner) {
    this.challenges = challenges;
    this.owner = owner;
  }

  @Override
  public List<AuthScheme> select(ChallengeType challengeType, Map<String, AuthChallenge> challenges, HttpContext context) {
    // The challenges parameter shadows the field of the same name, so the parent selects from the
    // per-call map; each chosen scheme is then wrapped in the parent's order into a list presized
    // to match.
    List schemes = super.select(challengeType, challenges, context);
    List result = new ArrayList(schemes.size());
    for(Iterator i = schemes.iterator(); i.hasNext();) {
      result.add(new ProxyAuthSchemeWrapper(this, (AuthScheme)i.next()));
    }
    return result;
  }

}

/*
 * Base for messages tied to agent settings. getUserId prefers a StandardLicense email, then the
 * uid, and falls back to "UNKNOWN", which it also returns when the settings are null.
 */
package com.talnolio.javarebel;

public abstract class UserMessage extends Message {

  protected final AgentSettings user;

  protected UserMessage(AgentSettings settings) {
    this.user = settings;
  }

  @Override
  public String getUserId() {
    if (user != null) {
      if ((user instanceof StandardLicense) && ((StandardLicense) user).getEmail() != null) {
        return ((StandardLicense) user).getEmail();
      } else if (user.getUid() != null) {
        return user.getUid();
      }
    }
    return "UNKNOWN";
  }

}

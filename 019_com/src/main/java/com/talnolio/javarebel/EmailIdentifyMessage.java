/*
 * Collects the email, uid, installation guid, package version and IDE that BrowserController turns
 * into a query string. getType and getEventName throw NotSupportedException, so this message
 * cannot pass through SegmentMessageSender.serialize.
 */
package com.talnolio.javarebel;

public class EmailIdentifyMessage extends Message {

  protected final AgentSettings account; 

  public EmailIdentifyMessage(AgentSettings accountSetup) {
    this.account = accountSetup;
  }

  @Override
  protected void addProperties() {
    putProperty("email", getUserId());
    putProperty("uid",
        account.getUid() != null ? account.getUid() : "UNKNOWN");
    putProperty("guid", InstallationInfo.getGuid());
    putProperty("jrebel-version", EmailIdentifyMessage.class.getPackage().getSpecificationVersion());
    putProperty("ide", ConfigProperties.getString("rebel.env.ide"));
  }

  /**
   * Only a StandardLicense with a non-null email yields an id. Anything else, null settings
   * included, throws MissingEmailException, which also aborts addProperties at its first step.
   */
  public String getUserId() {
    if (account != null && account instanceof StandardLicense &&
        ((StandardLicense) account).getEmail() != null) {
      return ((StandardLicense) account).getEmail();
    } else {
      throw new MissingEmailException();
    }
  }
  
  @Override
  public MessageType getType() {
    throw new NotSupportedException();
  }

  @Override
  public String getEventName() {
    throw new NotSupportedException();
  }
}

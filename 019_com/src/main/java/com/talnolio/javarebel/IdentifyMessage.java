/*
 * Reuses StatsMessage's properties but reports the IDENTIFY type, so the sender files them as
 * traits.
 */
package com.talnolio.javarebel;

public class IdentifyMessage extends StatsMessage {

  public IdentifyMessage(AgentSettings settings) {
    super(settings);
  }

  @Override
  public String getEventName() {
    return "identify";
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }

}

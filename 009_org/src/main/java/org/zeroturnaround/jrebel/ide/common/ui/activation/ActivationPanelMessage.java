/*
 * Turns a licensing status into a message text and one of three severities, so an activation panel
 * can show the result.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {

  private final String text;

  public enum Type {
     ERROR,
     IN_PROGRESS,
     SUCCESS;
  }

  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  public ActivationPanelMessage(LicensingStatus licensingStatus) {
    String text;
    Type type;
    if(licensingStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = licensingStatus.getActivationStatus();
      text = activationStatus.getMessage().getText();
      // A timed-out activation counts as in progress, not as an error. Any activation state that
      // is neither pending, timed out nor confirmed becomes an error.
      if(activationStatus.isPending() || activationStatus.isTimeout()) {
        type = Type.IN_PROGRESS;
      }
      else if(activationStatus.isConfirmed()) {
        type = Type.SUCCESS;
      }
      else {
        type = Type.ERROR;
      }
    }
    else {
      // With no activation status, a licensing error wins; a status with neither an activation nor
      // an error is reported as a valid license.
      if(licensingStatus.hasError()) {
        text = licensingStatus.errorMessage.getText();
        type = Type.ERROR;
      }
      else {
        text = "Your license is valid";
        type = Type.SUCCESS;
      }
    }
    this.text = text;
    this.type = type;
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }

}

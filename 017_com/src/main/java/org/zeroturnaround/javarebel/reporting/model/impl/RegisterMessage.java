/*
 * Builds a registration report from the license identifiers, JRebel version and IDE user metadata,
 * followed by the JVM and operating-system values from systemPropertyValues.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * A {@code RegisterMessage} is a ReportMessage that takes note of all information related to a new product user.
 */
public class RegisterMessage extends ReportMessage {

  public RegisterMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jRebel) {
    super(MessageType.Register, info, user, jRebel);
  }

  @Override
  protected ValueCollection loadValues() {
    // The two collections share no keys, so merge order only sets the property order: register
    // values come first.
    return ValueCollection.merge(new ValueCollection[]{ registerValues(), systemPropertyValues() });
  }

  private ValueCollection registerValues() {
    ValueCollection vc = new ValueCollection();
    // getId is overridden below, so this puts the license e-mail rather than the GUID; with no
    // e-mail it throws before any property is added, and since nothing is cached the next access
    // tries again.
    vc.add("email", getId());

    vc.add("uid", info.getUid());
    vc.add("guid", info.getGuid());

    // JRebel meta properties
    vc.add("jrebel-version", jRebelMetadata.version);

    // User meta properties
    vc.add("ide", userMetadata.ide);
    vc.add("ide-product", userMetadata.ideProduct);
    vc.add("ide-version", userMetadata.ideVersion);
    vc.add("ide-plugin-version", userMetadata.idePluginVersion);
    vc.add("user-name", userMetadata.rebelUser);
    return vc;
  }

  public String getId() {
    if (info.getEMail() != null) {
      return info.getEMail();
    }
    else {
      throw new NoEmailException();
    }
  }
}

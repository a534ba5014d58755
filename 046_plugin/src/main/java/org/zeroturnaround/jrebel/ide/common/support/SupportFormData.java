package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.List;

/**
 * A support ticket as the user filled it in: who to answer, what happened, and the log files to
 * attach.
 */
public class SupportFormData {

  private final String email;
  private final String comment;
  private final List<File> attachments;

  public SupportFormData(String email, String comment, List<File> attachments) {
    this.email = email;
    this.comment = comment;
    this.attachments = attachments;
  }

  public String getEmail() {
    return email;
  }

  public String getComment() {
    return comment;
  }

  public List<File> getAttachments() {
    return attachments;
  }
}

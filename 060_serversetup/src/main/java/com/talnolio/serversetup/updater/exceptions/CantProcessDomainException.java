package com.talnolio.serversetup.updater.exceptions;

import java.io.File;
import java.io.IOException;

/**
 * A domain of the server could not be changed; names the domain's root folder.
 */
public class CantProcessDomainException extends IOException {

  private final File domainRoot;

  public CantProcessDomainException(String message, File domainRoot, Exception cause) {
    super(message, cause);
    this.domainRoot = domainRoot;
  }

  public File getDomainRoot() {
    return domainRoot;
  }
}

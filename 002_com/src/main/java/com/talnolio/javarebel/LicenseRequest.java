package com.talnolio.javarebel;

import java.util.Objects;

/**
 * An activation against a license server: who activates (email and installation guid, sent as
 * definedUserId and guid), who held the seat before, and the client status key and value that are
 * checked first when the identity changed.
 */
class LicenseRequest {

  final String email;
  final String installationGuid;
  final String definedUserId;
  final String guid;
  final String oldDefinedUserId;
  final String oldGuid;
  final String clientKey;
  final String clientValue;

  LicenseRequest(String email, String installationGuid, String oldEmail, String oldGuid, String clientKey, String clientValue) {
    this.email = this.definedUserId = email;
    this.installationGuid = this.guid = installationGuid;
    this.oldDefinedUserId = oldEmail;
    this.oldGuid = oldGuid;
    this.clientKey = clientKey;
    this.clientValue = clientValue;
  }

  /**
   * True when the seat moves from another email or installation to this one.
   */
  boolean requiresRegistration() {
    return !Objects.equals(email, oldDefinedUserId) || !Objects.equals(installationGuid, oldGuid);
  }
}

/*
 * Runnable that applies an accepted lease request: it records the email and, when registration is
 * needed, the installation id, then sends the notice and installs the client.
 */
package com.talnolio.javarebel;

class LeaseAcquisitionTask implements Runnable {

  final LicenseRequest request;
  final LicenseServerClient client;
  final LeaseManager manager;

  LeaseAcquisitionTask(LeaseManager manager, LicenseRequest request, LicenseServerClient client) {
    this.manager = manager;
    this.request = request;
    this.client = client;
  }

  @Override
  public void run() {
    LicenseFiles.setLicenseEmail(request.email);

    if (request.requiresRegistration()) {
      InstallationGuid.setInstallationGuid(request.installationGuid);
    }

    // This runs before setClient, so refreshLease still sees the previous client when it picks
    // which server gets the notice.
    manager.refreshLease(request, client);
    manager.setClient(client);
  }

}

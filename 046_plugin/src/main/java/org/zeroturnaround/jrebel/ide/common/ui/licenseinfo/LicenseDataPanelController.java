package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * What the licence screens (LicenseDataPanel, LicServerPanel) ask the IDE to do.
 */
public interface LicenseDataPanelController {

  LicensingStatus getLicensingStatusIfAllOk(boolean allOk) throws Exception;

  void doOpenActivationDialog();

  void doOpenActivationDialog(int tab);

  void processGoOnline();

  void processGoOffline(int days);

  void processRenewLease(int days);
}

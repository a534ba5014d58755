package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The "Offline Mode" page: takes the license server seat offline for the chosen number of days
 * (LicenseServerUtils.goOffline) or returns it (LicenseServerUtils.goOnline). The day count is
 * kept in the offline lease duration option.
 */
public class OfflineModeEditor {

  private final JPanel rootComponent = new JPanel(new FlowLayout(FlowLayout.LEFT));
  private final JCheckBox workOffline = new JCheckBox("Work offline for");
  private final JSpinner days = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

  public OfflineModeEditor() {
    rootComponent.add(workOffline);
    rootComponent.add(days);
    rootComponent.add(new JLabel("days"));
    reset();
  }

  public JComponent getRootComponent() {
    return rootComponent;
  }

  public boolean isModified() {
    return workOffline.isSelected() != isOffline() || getDays() != getConfiguredDays();
  }

  public void apply() {
    JRebelConfiguration.getDefault().offlineLeaseDuration().setValue(getDays());
    boolean offline = isOffline();
    if (workOffline.isSelected() && !offline) {
      LicenseServerUtils.goOffline(getDays());
    } else if (!workOffline.isSelected() && offline) {
      LicenseServerUtils.goOnline();
    }
  }

  public void reset() {
    workOffline.setSelected(isOffline());
    days.setValue(getConfiguredDays());
  }

  public void dispose() {
  }

  private int getDays() {
    return (Integer) days.getValue();
  }

  private static int getConfiguredDays() {
    return JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
  }

  /**
   * True while the current license is an offline lease of a license server seat.
   */
  private static boolean isOffline() {
    LicensingStatus status = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
    Licensing.SDKLicenseInfo license = status == null ? null : status.license;
    return license != null && license.isOfflineLease();
  }
}

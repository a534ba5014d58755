package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;

/**
 * The seat of a license server licence: work offline for a number of days, or, on an offline seat,
 * renew it or go back online. The licence calls run off the event thread.
 */
public class LicServerPanel extends JPanel {

  private static final int MAX_OFFLINE_DAYS = 30;

  public LicServerPanel(LicenseDataPanelController controller, LicensingStatus status) {
    super(new FlowLayout(FlowLayout.LEFT));
    int defaultDays = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
    JSpinner days = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(defaultDays, MAX_OFFLINE_DAYS)), 1, MAX_OFFLINE_DAYS, 1));
    if (status.license.isOfflineLease()) {
      JButton renew = new JButton("Renew offline seat");
      renew.addActionListener(e -> run(() -> controller.processRenewLease((Integer) days.getValue())));
      JButton online = new JButton("Go online");
      online.addActionListener(e -> run(controller::processGoOnline));
      add(renew);
      add(days);
      add(new JLabel("days"));
      add(online);
    } else {
      JButton offline = new JButton("Work offline");
      offline.addActionListener(e -> run(() -> controller.processGoOffline((Integer) days.getValue())));
      add(offline);
      add(new JLabel("for"));
      add(days);
      add(new JLabel("days"));
    }
  }

  private static void run(Runnable licenceCall) {
    SharedScheduler.getExecutor().execute(licenceCall);
  }
}

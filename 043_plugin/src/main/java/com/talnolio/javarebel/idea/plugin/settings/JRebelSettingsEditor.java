/*
 * Builds and drives the JRebel settings page: a license status panel on top, and below it a slider
 * for the average manual redeploy time with time-saved statistics. The constructor lays out the
 * form, listens to three license options in the default JRebelConfiguration, fills the widgets
 * from that configuration and subscribes to Watcher license changes; dispose removes only the
 * Watcher subscription. isModified and save compare the slider value with avgRedeployTime and
 * write it back. As the LicenseDataPanel's controller, it runs the panel's online, offline and
 * lease actions against the licensing service, shows any failure in a dialog and then refreshes
 * the panel.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.client.stats.TimeSavedStats;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class JRebelSettingsEditor implements LicenseDataPanelController, Watcher.Listener {

  private static final Log log = Log.getInstance(JRebelSettingsEditor.class);

  private static final int SLIDER_MIN = 1;
  /**
   * Upper slider bound in seconds: one hour is 3600, so the slider works in whole seconds from 1
   * to 3600.
   */
  private static final int SLIDER_MAX = (int)(TimeUnit.HOURS.toSeconds(1));

  private JPanel rootComponent;

  private JSlider avgTimeSlider;
  private JPanel licenseStatusPanel;
  private JPanel statisticsPanel;
  private JLabel avgTimeValueLabel;
  private JLabel savedLabel;

  /**
   * Receives a trigger whenever one of the license options changes; built in the constructor
   * before any listener is registered, so an early option change cannot reach a null buffer.
   */
  private TriggerBuffer<Object> refreshBuffer;

  public JRebelSettingsEditor() {
    // Must run first: it creates every widget field, and refresh below would fail on null labels
    // and slider without it.
    $$$setupUI$$$();
    refreshBuffer = getTriggerBuffer();
    // Each call to getLicenseListener makes a new listener object, so three separate listeners are
    // attached, all feeding the same refreshBuffer.
    JRebelConfiguration.getDefault().licenseFile().addValueChangedListener(getLicenseListener());
    JRebelConfiguration.getDefault().licenseServerUrl().addValueChangedListener(getLicenseListener());
    JRebelConfiguration.getDefault().preferredLicense().addValueChangedListener(getLicenseListener());
    // Initialize values
    refresh();
    // Registered last, so licenseStatusChanged can only arrive once licenseStatusPanel exists;
    // dispose removes this registration.
    Watcher.listenForLicenseChange(this);
  }

  private IValueChangedListener getLicenseListener() {
    return new IValueChangedListener() {
      @Override
      public void valueChanged(IOption option) {
        refreshBuffer.scheduleTrigger();
      }
    };
  }

  private TriggerBuffer<Object> getTriggerBuffer() {
    // The action ignores the data it is handed and only revalidates the root panel; the null check
    // covers a trigger arriving when no root panel has been built.
    return new TriggerBuffer<Object>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        if (rootComponent != null) {
          rootComponent.revalidate();
        }
      }
    }, TimeAmount.milliseconds(400)
    );
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * Reports a change only when the slider position differs from the stored value or its default;
   * for example, stored 120 with the slider moved to 300 gives true.
   */
  public boolean isModified() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    return !conf.avgRedeployTime().getValueOrDefault().equals(avgTimeSlider.getValue());
  }

  public void save() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    conf.avgRedeployTime().setValue(avgTimeSlider.getValue());
  }

  /**
   * Performs no validation, so settings are never rejected here.
   */
  public void checkConfig() throws ConfigurationException {
  }

  /**
   * Called at the start of $$$setupUI$$$, so the custom widgets exist before they are placed in
   * the grid. The null check makes sure the slider and its listener are created only once.
   */
  private void createUIComponents() {
    if (avgTimeSlider == null) {
      // The initial position is capped at SLIDER_MAX, so a stored 5000 s starts the slider at
      // 3600.
      avgTimeSlider = new JSlider(SLIDER_MIN, SLIDER_MAX, maxAvgDeployVal(JRebelConfiguration.getDefault().avgRedeployTime().getValue()));
      Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
      // Label keys are positions in seconds: 1, 900, 1800, 2700 and 3600 carry the 1s, 15m, 30m,
      // 45m and 1h captions.
      labelTable.put(1, new JLabel("1s"));
      labelTable.put((int)(TimeUnit.MINUTES.toSeconds(15)), new JLabel("15m"));
      labelTable.put((int)(TimeUnit.MINUTES.toSeconds(30)), new JLabel("30m"));
      labelTable.put((int)(TimeUnit.MINUTES.toSeconds(45)), new JLabel("45m"));
      labelTable.put((int)(TimeUnit.MINUTES.toSeconds(60)), new JLabel("1h"));
      avgTimeSlider.setLabelTable(labelTable);
      // Ticks every 60 s, with minor ticks every 30 s, across the 1–3600 range.
      avgTimeSlider.setMajorTickSpacing(60);
      avgTimeSlider.setMinorTickSpacing(30);
      avgTimeSlider.setPaintTicks(true);
      avgTimeSlider.setPaintLabels(true);
      avgTimeSlider.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          // Keeps the text under the slider in step with every slider move, including programmatic
          // setValue calls made by refresh.
          setSliderLabelValue(avgTimeSlider.getValue());
        }
      });
    }
    avgTimeValueLabel = new JLabel("");
    savedLabel = new JLabel();
    // The field is declared as a JPanel, so every later use casts it back to LicenseDataPanel;
    // registering this as controller routes the panel's buttons to the doOpen and process methods
    // below.
    licenseStatusPanel = new LicenseDataPanel();
    ((LicenseDataPanel)licenseStatusPanel).setController(this);
  }

  /**
   * Caps only the upper end: 7200 becomes 3600, while 90 stays 90.
   */
  public static int maxAvgDeployVal(int sliderVal) {
    return Math.min(sliderVal, SLIDER_MAX);
  }

  public void setSliderLabelValue(int value) {
    // Formats the seconds through TimeFormatter.toMinutesAndSeconds and wraps the result in bold
    // HTML.
    avgTimeValueLabel.setText(HtmlUtils.html("Redeploy time: " + HtmlUtils.fat(TimeFormatter.toMinutesAndSeconds(value))));
  }

  public void refresh() {
    // Set values according to configuration
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    // Read with getValue, not getValueOrDefault, for the label text; the slider below uses
    // getValueOrDefault.
    int avgVal = conf.avgRedeployTime().getValue();
    avgTimeValueLabel.setText(Integer.toString(maxAvgDeployVal(avgVal)));
    setSliderLabelValue(maxAvgDeployVal(avgVal));
    // If this changes the slider position, the change listener rewrites the label with the
    // slider's own value.
    avgTimeSlider.setValue(conf.avgRedeployTime().getValueOrDefault());
    // Converts newlines to <br> because the label renders the text as HTML, where plain newlines
    // would be collapsed.
    String timeSaved = TimeSavedStats.getText().replace("\n", "<br>");
    savedLabel.setText(HtmlUtils.html(HtmlUtils.color(timeSaved, "#777777")));
  }

  public void dispose() {
    Watcher.removeLicenseChangeListener(this);
  }

  @Override
  public LicensingStatus getLicensingStatusIfAllOk(boolean allOk) throws Exception {
    // The boolean argument is not consulted; it always returns the status last recorded by
    // Watcher.
    return Watcher.getLastLicensingStatus();
  }

  @Override
  public void doOpenActivationDialog() {
    // The no-argument variant always opens the licence page.
    doOpenActivationDialog(1);
  }

  /** Tab 0 is the free trial, tab 1 the licence. */
  @Override
  public void doOpenActivationDialog(int tab) {
    // Only tab 0 selects the individual trial page; any other value opens the team evaluation
    // page.
    ActivateAction.open(tab == 0 ? TabsController.Page.individualTrial : TabsController.Page.teamEval);
  }

  @Override
  public void processGoOnline() {
    // The panel is refreshed in finally, so it shows the new status whether the call succeeded or
    // failed.
    try {
      JRebelIntegration.getInstance().getLicensing().goOnline();
    } catch (final Exception ex) {
      log.error("Error during 'go online' action", ex);
      showErrorDialog("Error", ex);
    } finally {
      ((LicenseDataPanel)licenseStatusPanel).refresh();
    }
  }

  @Override
  public void processGoOffline(int days) {
    try {
      JRebelIntegration.getInstance().getLicensing().goOffline(days);
    } catch (final Exception ex) {
      log.error("Error during 'go offline' action", ex);
      showErrorDialog("Error", ex);
    } finally {
      ((LicenseDataPanel)licenseStatusPanel).refresh();
    }
  }

  @Override
  public void processRenewLease(int days) {
    try {
      JRebelIntegration.getInstance().getLicensing().goOffline(days);
    } catch (final Exception ex) {
      log.error("Error during 'renew lease' action", ex);
      showErrorDialog("Error", ex);
    } finally {
      ((LicenseDataPanel)licenseStatusPanel).refresh();
    }
  }

  /**
   * Prefers an ActivationException's own error text. When that is missing or empty, it walks down
   * the cause chain; with no cause left, it reports the class name. For example, a
   * RuntimeException wrapping an ActivationException with text "X" yields "X".
   */
  private static String extractMessage(Throwable ex) {
    String text = null;
    if (ex instanceof Licensing.ActivationException) {
      text = ((Licensing.ActivationException)ex).getErrorText();
    }
    if (text == null || text.isEmpty()) {
      if (ex.getCause() == null) {
        text = "Unexpected error: " + ex.getClass().getName();
      } else {
        text = extractMessage(ex.getCause());
      }
    }
    return text;
  }

  private void showErrorDialog(final String title, final Exception ex) {
    // The message box is passed to SwingUtils.safeSwingOperation rather than shown directly,
    // because the process methods that call this may run off the Swing thread.
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JOptionPane.showMessageDialog(rootComponent,
          SwingUtils.decodeStringToStringOrJLabel(extractMessage(ex)),
          title, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  public void licenseStatusChanged(LicensingStatus licensingStatus) {
    // Skips the refresh if a license change arrives before the panel has been created.
    if (licenseStatusPanel != null) {
      ((LicenseDataPanel)licenseStatusPanel).refresh();
    }
  }

  /**
   * Builds the settings form layout.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel rootPanel = new JPanel();
    rootComponent = rootPanel;
    // Root grid: row 0 holds the license block, row 1 the statistics, row 2 a fixed 10 px gap and
    // row 3 a growing spacer that pushes the content upward.
    rootPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel statistics = new JPanel();
    statisticsPanel = statistics;
    // Statistics grid: row 0 is a 10 px gap, row 1 the title and separator, then in order the
    // description, the slider, the value label and the time-saved text.
    statistics.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(statistics, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Color borderColor1 = SystemColor.activeCaptionBorder;
    statistics.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, borderColor1));
    final JLabel label1 = new JLabel();
    label1.setText("Average time it takes you to redeploy the application manually:");
    // The final constructor argument is the indent level inside the grid cell.
    statistics.add(label1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
    final JSlider slider1 = avgTimeSlider;
    slider1.setName("rebel.time.slider");
    slider1.putClientProperty("Slider.paintThumbArrowShape", Boolean.FALSE);
    statistics.add(slider1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final JLabel label2 = avgTimeValueLabel;
    // Placeholder text only; the refresh call in the constructor replaces it.
    label2.setText("Redeploy time:");
    statistics.add(label2, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3));
    final JLabel label3 = savedLabel;
    label3.setText("Over the last1");
    statistics.add(label3, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3));
    statistics.add(new JSeparator(), new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label4 = new JLabel();
    label4.setText("Time Saved Statistics");
    statistics.add(label4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    statistics.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    final JPanel licensePanel = new JPanel();
    licensePanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(licensePanel, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Color borderColor2 = SystemColor.activeCaptionBorder;
    licensePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, borderColor2));
    final JPanel panel1 = licenseStatusPanel;
    panel1.setName("rebel.panel.license");
    // The status panel fills the second row of the license block and grows and shrinks with it in
    // both directions.
    licensePanel.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 1));
    final Border border1 = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null);
    panel1.setBorder(border1);
    licensePanel.add(new JSeparator(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label5 = new JLabel();
    label5.setText("JRebel License");
    licensePanel.add(label5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // The only root row that wants to grow, so extra vertical space collects below the two blocks.
    rootPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    rootPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 10), new Dimension(-1, 10)));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}

/*
 * Swing panel that shows the current license state. The constructor registers it as a
 * license-change listener and shows a placeholder. It then reads the licensing status on a shared
 * background thread and passes the result to init on the event dispatch thread. init rebuilds the
 * panel in one of three layouts: an activation message, a two-column grid of label and value rows,
 * or a not-activated prompt with links. Change callbacks also re-run init on the event dispatch
 * thread, and dispose removes the listener.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

import static org.zeroturnaround.common.util.HtmlUtils.fat;
import static org.zeroturnaround.common.util.HtmlUtils.html;

public class LicenseDataPanel extends JPanel implements Watcher.Listener {

  public static final Icon VALID_ICON = IconLoader.findIcon("/icons/errorsOK.png");
  public static final Icon ERROR_ICON = IconLoader.findIcon("/icons/errorsFound.png");
  /**
   * One static single-thread executor is shared by every panel, so status queries run one at a
   * time and off the event dispatch thread.
   */
  public static Executor executor = Executors.newSingleThreadExecutor();
  public static final String STATUS_KEY = "license.status.obj";

  /**
   * Zero rows and two columns means the grid grows a row for every two cells, so helpers must add
   * a key and then its value.
   */
  private JPanel grid = new JPanel(new GridLayout(0, 2));
  private JPanel rightGrid = new JPanel(new GridLayout(4, 1));
  /**
   * This one label is re-added in every layout; a Swing component has only one parent, so each add
   * moves it rather than copying it.
   */
  private JLabel activate = new JHyperLabel("Open activation dialog", ActivateAction.activate());

  /**
   * Registering before the first fetch means a change reported while that fetch runs still
   * triggers init.
   */
  public LicenseDataPanel() {
    Watcher.listenForLicenseChange(this);
    refresh();
  }

  private void refresh() {
    setLayout(new BorderLayout());
    add(new JLabel("Acquiring license data..."), BorderLayout.CENTER);
    add(activate, BorderLayout.EAST);
    exec();
  }

  /**
   * The status read blocks, so it runs on the executor; the result goes back through invokeLater
   * because Swing components may only be touched on the event dispatch thread.
   */
  private void exec() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        final LicensingStatus status = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            init(status);
          }
        });
      }
    });
  }

  private void init(LicensingStatus status) {
    // Off the event dispatch thread init does nothing; both callers post it through invokeLater.
    if(!SwingUtilities.isEventDispatchThread()) return;

    removeAll();

    // The grid is a reused field, so its old rows are cleared separately from the panel's own
    // children.
    grid.removeAll();
    DateFormat dateFormat = SimpleDateFormat.getDateInstance();

    add(grid, BorderLayout.WEST);

    // An activation message wins over license details, and license details win over the
    // not-activated prompt.
    if (status.hasActivationStatus()) {
      ActivationStatus activationStatus = status.getActivationStatus();
      remove(grid);
      setLayout(new BorderLayout());
      add(new JLabel(activationStatus.getMessage().getText()), BorderLayout.CENTER);
      add(activate, BorderLayout.EAST);
    }
    else if (status.hasValidLicenseType()) {

      add(rightGrid, BorderLayout.EAST);
      rightGrid.add(activate);

      String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
      String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
      Calendar validTo = status.license.getValidUntil();
      Calendar validFrom = status.license.getValidFrom();

      // Checks run in order: valid, then past end date, then future start date, then the error
      // text or NOT VALID. Example: invalid with validTo yesterday shows EXPIRED.
      if (status.isValid()) {
        add(html(fat("License: ")), html(fat("VALID")), VALID_ICON);
      } else if (validTo != null && validTo.before(new GregorianCalendar())) {
        add(html(fat("License: ")), html(fat("EXPIRED")), ERROR_ICON);
      } else if (validFrom != null && validFrom.after(new GregorianCalendar())) {
        add(html(fat("License: ")), html(fat("Not valid until " + dateFormat.format(validFrom.getTime()))), ERROR_ICON);
      } else {
        add(html(fat("License: ")), html(fat(status.hasError() ? status.error : "NOT VALID")), ERROR_ICON);
      }

      String licenseErrorMessageText = status.license.getErrorMessage();

      if (licenseErrorMessageText != null && !licenseErrorMessageText.isEmpty()) {

        final JLabel label = new JLabel();
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 7, 5));

        label.setText("<html>" + licenseErrorMessageText + "</html>");
        // For text starting with html, Swing keeps the rendering View under this client property.
        // Fixing its width to the panel width minus 30 with height 0 lets it compute the wrapped
        // height; at width 430 the text wraps at 400.
        final View v = (View)label.getClientProperty("html");

        v.setSize(getWidth() - 30, 0);
        float w = v.getPreferredSpan(View.X_AXIS);
        float h = v.getPreferredSpan(View.Y_AXIS);
        label.setSize((int)w, (int)h);

        add(label, BorderLayout.NORTH);
      }


      add(html(fat("License type: ")), type);
      add(html(fat("License source: ")), source);
      // source 1 is a MyJRebel license
      if (validTo != null && status.license.getLicenseSource() != 1 && isNotMaxDate(validTo)) {
        add(html(fat("Expires: ")), dateFormat.format(validTo.getTime()));
      }
      String registered = status.license.getLicenseeName();
      // Only a null name skips this row; an empty name still adds one.
      if (registered != null) {
        add(html(fat("Licensed to: ")), registered);
      }
    }
    else {
      JPanel panel = new JPanel(new FlowLayout());
      panel.add(new JLabel("JRebel is not activated. "));
      panel.add(new JHyperLabel("Get license", WebLink.getOfflineRegistrationLink(IDEContextType.IDEA)));
      panel.add(new JLabel("and"));
      panel.add(new JHyperLabel("activate", new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ActivateAction.openWithInitialTab(1);
        }
      }));
      // This resolves to the private add(JComponent) overload, so the prompt is wrapped into the
      // grid at WEST, not added to the panel centre.
      add(panel);
    }
    // Children changed after display, so the layout has to be recomputed.
    revalidate();
  }

  private boolean isNotMaxDate(Calendar calendar) {
    return calendar.getTimeInMillis() != Long.MAX_VALUE;
  }

  private JComponent wrap(String text) {
    JLabel label = new JLabel(text);
    return wrap(label);
  }

  private JComponent wrap(String text, Icon icon) {
    JLabel label = new JLabel(text);
    label.setIcon(icon);
    return wrap(label);
  }

  /**
   * BorderLayout WEST keeps the component at its preferred width on the left of its grid cell
   * instead of stretching it across the cell.
   */
  private JComponent wrap(JComponent component) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(component, BorderLayout.WEST);
    return panel;
  }

  private void add(String text) {
    grid.add(wrap(text));
  }

  private void add(JComponent component) {
    grid.add(wrap(component));
  }

  private void add(JComponent first, JComponent second) {
    add(wrap(first));
    add(wrap(second));
  }

  private void add(String key, String value) {
    add(key);
    add(value);
  }

  private void add(String key, String value, Icon icon) {
    add(key);
    add(value, icon);
  }

  private void add(String text, Icon icon) {
    grid.add(wrap(text, icon));
  }

  /**
   * The owner must call this, or the Watcher keeps sending changes to a discarded panel.
   */
  public void dispose() {
    Watcher.removeLicenseChangeListener(this);
  }

  @Override
  public void licenseStatusChanged(final LicensingStatus newStatus) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        init(newStatus);
      }
    });
  }
}

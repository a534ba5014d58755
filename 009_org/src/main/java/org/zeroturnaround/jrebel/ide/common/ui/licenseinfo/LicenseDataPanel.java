/*
 * Shows the current licensing status in a Swing panel: a "VALID"/error row, license type and
 * source, licensee, expiry date, and a link that opens the activation dialog. refresh() starts a
 * daemon thread that runs doBusiness(), which first shows a progress label, then reads Watcher's
 * last status and rebuilds the panel's components through SwingUtils helpers. The static
 * CURRENT_EXECUTING slot allows only one such thread at a time. A listener registered in the
 * constructor calls refresh() on each license change until dispose() removes it. Info rows go into
 * the grid panel through add_SwingSafe, which returns the next row index so that calls can be
 * chained.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.zeroturnaround.common.util.HtmlUtils.fat;
import static org.zeroturnaround.common.util.HtmlUtils.html;
import static org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseInfoFormatter.translateLicenseSource;
import static org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseInfoFormatter.translateLicenseType;
import static org.zeroturnaround.jrebel.ide.common.utils.SwingUtils.safeSwingOperation;
import static org.zeroturnaround.jrebel.ide.common.utils.SwingUtils.silentSafeSwingOperationBlocking;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

/**
 * Callers should set a controller before the user clicks the activation link, or the click has no
 * effect.
 */
public final class LicenseDataPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");
  /**
   * Static, so all panels share it: it holds the thread now running doBusiness(), or null when
   * none is running.
   */
  public static final AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();

  private final GridBagLayout gbl = new GridBagLayout();
  private final JPanel grid = new JPanel(gbl);
  private final JPanel rightPanel = new JPanel(new FlowLayout());
  
  /**
   * The status argument is ignored; refresh() reads Watcher's last status again itself.
   */
  private final Watcher.Listener licenseListener = licensingStatus -> safeSwingOperation(() -> refresh());
  /**
   * Volatile because the background thread and the link's click handler read it, while
   * setController may run on another thread. It may be null.
   */
  private volatile LicenseDataPanelController controller;

  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }
  public LicenseDataPanelController getController() {
    return controller;
  }

  public LicenseDataPanel() {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    // The initial refresh runs before the listener is registered, so the first display does not
    // wait for a license change.
    refresh();
    Watcher.listenForLicenseChange(licenseListener);
  }

  /**
   * After this, license changes no longer refresh this panel.
   */
  public void dispose() {
    Watcher.removeLicenseChangeListener(licenseListener);
  }
  
  public final void refresh() {
    Thread t = new Thread(() -> doBusiness(), "rebel-LicenseDataPanelThread");
    t.setDaemon(true);
    // The new thread starts only if no refresh is running anywhere. Otherwise this request is
    // dropped, not queued, and the panel shows whatever the running thread builds. doBusiness()
    // empties the slot in its finally block.
    if (CURRENT_EXECUTING.compareAndSet(null, t)) {
      t.start();
    }
  }
  
  final void doBusiness() {
    try {
      silentSafeSwingOperationBlocking(new Runnable() {
        public void run() {
          removeAll();
          setLayout(new BorderLayout());
          Icon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
          JLabel indicator = new JLabel("Acquiring license data...", imgIcon, SwingConstants.CENTER);
          if (imgIcon instanceof ImageIcon) {
            ((ImageIcon) imgIcon).setImageObserver(indicator);
          }
          add(indicator, BorderLayout.CENTER);
          revalidate();
          grid.removeAll();
          rightPanel.removeAll();
          repaint();
        }
      });
      // The status is read once, after the progress indicator has been installed, and is used for
      // every later step.
      final LicensingStatus status = Watcher.getLastLicensingStatus();
      // A pending activation replaces the whole view with its message and the activate link.
      // Returning here still runs the finally block, which frees the slot.
      if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
        log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');
        setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage().getText(), status.hasLicense());
        return;
      }
      // Removes the progress indicator before the grid is put back on the west side.
      safeRemoveAll();
      safeAdd(grid, BorderLayout.WEST);
      if (status.hasValidLicenseType()) {
        safeAdd(rightPanel, BorderLayout.EAST);
        safeAddToParent(rightPanel, makeActivateLabel(status.hasLicense()));
        // info part
        final String type = translateLicenseType(status.license.getLicenseType());
        final String source = translateLicenseSource(status.license.getLicenseSource());
        final Calendar validTo = status.license.getValidUntil();

        // Each add_SwingSafe call returns row + 1, so the rows stack in call order.
        int row = 0;
        // Valid gives two cells, label and "VALID". A non-expired error gives one cell with the
        // error description. Anything else is labelled "EXPIRED" or "NOT VALID".
        if (status.isValid()) {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat("VALID")), VALID_ICON));
        } else if (status.hasError() && !status.isExpired()) {
          row = add_SwingSafe(row, new TextAndIcon(html(fat(status.errorMessage.getDescription())), ERROR_ICON));
        } else {
          final String message = (status.isExpired() ? "EXPIRED" : "NOT VALID");      
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat(message)), ERROR_ICON));
        }
        
        row = add_SwingSafe(row, html(fat("License type: ")), type);
        row = add_SwingSafe(row, html(fat("License source: ")), source);
        
        String registered = status.license.getLicenseeName();
        if (registered != null) {
          row = add_SwingSafe(row, html(fat("Licensed to: ")), registered);
        }
        // An expiry row appears only when a date is set and is not at either Long extreme. Offline
        // leases and licenses without a server license each use their own date formatter. A server
        // license that is not an offline lease gets no expiry row.
        if (validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE && validTo.getTimeInMillis() != Long.MAX_VALUE) {
          if (status.license.isOfflineLease()) {
            String expiryDate = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Offline seat expires: ")), expiryDate);
          } else if (!status.hasServerLicense()) {
            String expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validTo.getTime());
            row = add_SwingSafe(row, html(fat("Expires: ")), expiryDate);
          }
        }
        
        // Must come after all info rows, since it takes the next free row.
        addEndRow_SwingSafe(row);

        // license source 3: license server
        if (status.license.getLicenseSource() == 3) {
          setBottomComponent_SwingSafe(new LicServerPanel(controller, status));
        }
      } else {
        // Without a valid license type, only an error description or a "not activated" note is
        // shown, next to an "Activate now" link.
        silentSafeSwingOperationBlocking(new Runnable() {
          public void run() {
            JPanel panel = new JPanel(new FlowLayout());
            if (status != null && status.hasError()) {
              panel.add(new JLabel(status.errorMessage.getDescription()));
            } else {
              panel.add(new JLabel("JRebel is not activated. "));
            }
            panel.add(makeActivateLabel(false));
            add(panel);
          }
        });
      }
      // A final relayout once every component of this pass has been added.
      safeSwingOperation(new Runnable() {
        @Override
        public void run() {
          revalidate();
          doLayout();
          repaint();
        }
      });
    } finally {
      // Clears the slot only if it still holds this thread.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }
  }

  private void safeRemoveAll() {
    silentSafeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        removeAll();
        revalidate();
        repaint();
      }
    });
  }

  private void safeAddToParent(final JComponent parent, final JComponent child) {
    silentSafeSwingOperationBlocking(() -> parent.add(child));
  }

  private void safeAdd(final JComponent compo, final Object layout) {
    silentSafeSwingOperationBlocking(() -> add(compo, layout));
  }

  /**
   * The link reads "Change license" when a license already exists and "Activate now" otherwise. On
   * click it copies the controller into a local once, so a concurrent setController cannot null it
   * between the check and the call.
   */
  private JComponent makeActivateLabel(boolean alreadyActivated) {
    JHyperLabel result = new JHyperLabel(alreadyActivated ? "Change license" : "Activate now", new JHyperLabel.HyperLabelActionListener() {
      @Override
      public void hyperlabelClicked(String s) {
        LicenseDataPanelController theController = controller;
        if (theController != null) {
          theController.doOpenActivationDialog(0);
        }
      }
    });
    result.setVerticalAlignment(SwingConstants.TOP);
    return result;
  }

  /**
   * Makes a top-aligned label, left- or right-aligned as the flag says. Info cells always pass
   * true.
   */
  private static JComponent _wrap(String text, boolean alignLeft) {
    JLabel label = new JLabel(text);
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setHorizontalAlignment(alignLeft? SwingConstants.LEFT : SwingConstants.RIGHT);
    return label;
  }

  private JComponent _wrap(String text, Icon icon) {
    JLabel label = new JLabel(text); 
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setIcon(icon);
    return label;
  }

  /**
   * Reuses rightPanel, which the progress step in doBusiness() has already emptied, so only one
   * activate link is shown.
   */
  private void setCenterAndActivateLabel_SwingSafe(final String text, final boolean hasLicense) {
    silentSafeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        removeAll();
        add(_wrap(text, true), BorderLayout.CENTER);
        rightPanel.add(makeActivateLabel(hasLicense));
        add(rightPanel, BorderLayout.EAST);
        revalidate();
        repaint();
      }
    });
  }


  private void setBottomComponent_SwingSafe(final JComponent component) {
    silentSafeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        add(component, BorderLayout.SOUTH);
        revalidate();
        repaint();
      }
    });
  }

  private void addEndRow_SwingSafe(final int row) {
    silentSafeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        // add empty cell that fills the remaining space.
        Insets insets = new Insets(0, 0, 0, 0);
        // Starts at the next free column of the given row, spans to the end of it, and fills both
        // ways with weight 1. It takes up all leftover space, which keeps the info rows packed at
        // the top left.
        GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, GridBagConstraints.REMAINDER, 1, 1.0d, 1.0d, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0);
        JPanel p = new JPanel();
        gbl.setConstraints(p, c);
        grid.add(p);
      }
    });
  }

  /**
   * Each argument becomes one cell in the row: a JComponent is added as is, a String becomes a
   * left-aligned label, and a TextAndIcon becomes a label with its icon. Any other type throws
   * IllegalArgumentException. With two arguments, the first cell is anchored EAST with width 1,
   * and the second is anchored WEST with width 0.
   */
  private int add_SwingSafe(final int row, final Object... objs) {
    silentSafeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        for (int x = 0; x < objs.length; x++) {
          final Object obj = objs[x];
          JComponent component;
          if (obj instanceof JComponent) {
            component = (JComponent) obj;
          } else if (obj instanceof String) {
            component = _wrap((String) obj, true);
          } else if (obj instanceof TextAndIcon) {
            component = _wrap(((TextAndIcon) obj).text, ((TextAndIcon) obj).icon);
          } else {
            throw new IllegalArgumentException("Unsupported object " + obj);
          }
          int anchor = GridBagConstraints.CENTER;
          if (x == 0) {
            anchor = GridBagConstraints.EAST;
          } else if (x == objs.length - 1) {
            anchor = GridBagConstraints.WEST;
          }
          // Width 0 equals GridBagConstraints.REMAINDER, so the last cell closes the row. A single
          // argument is therefore anchored EAST and still spans the rest of the row.
          int gridwidth = x == objs.length - 1 ? 0 : 1;
          Insets insets = new Insets(0, 15, 0, 0);
          GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, gridwidth, 1, 1.0d, 0.0d, 
              anchor, GridBagConstraints.HORIZONTAL, insets, 0, 0);
          gbl.setConstraints(component, c);
          grid.add(component);
        }
      }
    });
    return row + 1;
  }

  /**
   * Carries a label's text and icon, so add_SwingSafe can tell a cell that needs an icon from a
   * plain String.
   */
  private static class TextAndIcon {
    final String text;
    final Icon icon;

    private TextAndIcon(String text, Icon icon) {
      this.text = text;
      this.icon = icon;
    }
  }

  /**
   * Used only to log the pending activation state.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

}

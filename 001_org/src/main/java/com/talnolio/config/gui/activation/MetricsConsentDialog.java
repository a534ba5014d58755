package com.talnolio.config.gui.activation;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

class MetricsConsentDialog {

  static void showDialog(Component parent, MetricsConsent.DialogResultCallback callback) {
    JOptionPane pane = new JOptionPane(
        createCenterPanel(),
        JOptionPane.PLAIN_MESSAGE,
        JOptionPane.DEFAULT_OPTION,
        null, new String[]{"I agree", "I disagree"}, null);

    JDialog dialog = pane.createDialog(parent, "JRebel: consent for data reporting");
    dialog.setLocationRelativeTo(parent);
    
    dialog.setFocusable(true);
    // Escape presses reaching the dialog are consumed and the window close button is set to do
    // nothing, so the choice is meant to come from the two buttons.
    dialog.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          e.consume();
        }
      }
    });
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // The dialog from createDialog is modal, so this call returns only after it closes.
    dialog.setVisible(true);

    dialog.dispose();
    
    callback.onResult("I agree".equals(pane.getValue()));
  }

  private static JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    // Stacks the wrapped consent text, a 10-pixel gap and a More info link that opens the
    // data-reporting page, all inside a 10-pixel empty border.
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JLabel label = new JLabel(HtmlUtils.html(MetricsConsent.getAutoWrappedConsentDialogTextForStandalone()));
    panel.add(label, 0f);
    panel.add(Box.createVerticalStrut(10));

    JHyperLabel link = new JHyperLabel("More info", new JHyperLabel.HyperLabelActionListener() {
      @Override
      public void hyperlabelClicked(String actionCommand) {
        BrowserUtil.silentOpenLink("https://vendor.example/legal/data-reporting");
      }
    });
    panel.add(link, 0f);

    return panel;
  }
}

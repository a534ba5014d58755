package com.talnolio.javarebel.idea.plugin.remoting.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.javarebel.idea.plugin.remoting.GenerateRebelRemoteService;
import com.talnolio.javarebel.idea.plugin.remoting.ProjectState;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.ServerStatusAction;
import com.talnolio.javarebel.idea.plugin.remoting.ServerStatusService;
import com.talnolio.javarebel.idea.plugin.remoting.SynchronizationService;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.Nls;

public class RemotingEditor implements Configurable {
  private JPanel rootComponent;
  private JTextField urlField;
  private JCheckBox securityCheckBox;
  private JCheckBox syncAutomaticallyCheckBox;
  private JTextField privateKeyField;
  private JTextField publicKeyField;
  private JButton generateKeysButton;
  private JButton generateRebelRemoteXmlButton;
  private SettingListener listener;
  private ProjectState state;

  public RemotingEditor(final Project project) {
    $$$setupUI$$$();
    state = ProjectState.getInstance(project);
    reset();
    generateKeysButton.addActionListener(generateKeysAction());
    generateRebelRemoteXmlButton.addActionListener(generateRemoteListener(project));
    listener = new SettingListener() {
      final RemotingComponent component = (RemotingComponent) project.getComponent("remoting");

      @Override
      public void onChange() {
        if (state.getState().getUrl() != null) {
          try {
            component.setUrl(new URL(state.getState().getUrl()));
          } catch (MalformedURLException e) {
            new JRebelPopup("Malformed URL");
            return;
          }
          ServerStatusService.getStatus(component, new ServerStatusAction() {
            @Override
            public void onServerResponse() {
              new JRebelPopup("Server responded.");
              if (state.getState().isAutosync()) {
                SynchronizationService.create(component);
              }
            }

            @Override
            public void onServerError() {
              new JRebelPopup("Server is not responding", 10000L, JRebelPopup.BAD_COLOR);
            }
          });
        } else {
          component.setUrl(null);
        }
      }
    };
  }

  private ActionListener generateRemoteListener(final Project project) {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          apply();
          new GenerateRebelRemoteService().launch(project);
          reset();
        } catch (ConfigurationException ex) {
          RebelLog.log(ex);
        }
      }
    };
  }

  private ActionListener generateKeysAction() {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();
        privateKeyField.setText(IoUtil.toHex(keyPair.getPrivate()));
        publicKeyField.setText(IoUtil.toHex(keyPair.getPublic()));
      }
    };
  }

  public static RemotingEditor getInstance() {
    return ApplicationManager.getApplication().getComponent(RemotingEditor.class);
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  @SuppressWarnings("SimplifiableIfStatement")
  public boolean isModified() {
    if (!privateKeyField.getText().equals(state.getState().getPrivateKey() == null ? "" : state.getState().getPrivateKey())) {
      return true;
    }
    if (!publicKeyField.getText().equals(state.getState().getPublicKey() == null ? "" : state.getState().getPublicKey())) {
      return true;
    }
    if (!urlField.getText().equals(state.getState().getUrl() == null ? "" : state.getState().getUrl())) {
      return true;
    }
    if (state.getState().isAutosync() != syncAutomaticallyCheckBox.isSelected()) {
      return true;
    }
    return state.getState().isSecure() != securityCheckBox.isSelected();
  }

  public void apply() throws ConfigurationException {
    String url = urlField.getText().trim();
    //noinspection StatementWithEmptyBody
    if (url.isEmpty() || url.endsWith("/")) {
    } else {
      urlField.setText(url + "/");
    }

    state.getState().setLastApplicationUrl(url.isEmpty() ? null : urlField.getText());
    state.getState().setPrivateKey(privateKeyField.getText().trim().isEmpty() ? null : privateKeyField.getText());
    state.getState().setPublicKey(publicKeyField.getText().trim().isEmpty() ? null : publicKeyField.getText());
    state.getState().setAutosync(syncAutomaticallyCheckBox.isSelected());
    state.getState().setSecure(securityCheckBox.isSelected());

    listener.onChange();
  }

  public void reset() {
    try {
      urlField.setText(state.getState().getUrl());
    } catch (NullPointerException ignore) {
    }
    try {
      privateKeyField.setText(state.getState().getPrivateKey());
    } catch (NullPointerException ignore) {
    }
    try {
      publicKeyField.setText(state.getState().getPublicKey());
    } catch (NullPointerException ignore) {
    }
    securityCheckBox.setSelected(state.getState().isSecure());
    syncAutomaticallyCheckBox.setSelected(state.getState().isAutosync());
  }

  @Nls
  public String getDisplayName() {
    return "JRebel remoting";
  }

  @SuppressWarnings("unused")
  public Icon getIcon() {
    return null;
  }

  @SuppressWarnings("unused")
  public String getHelpTopic() {
    return null;
  }

  @SuppressWarnings("unused")
  public JComponent createComponent() {
    return null;
  }

  @SuppressWarnings("unused")
  public void disposeUIResources() {
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    rootComponent = new JPanel();
    rootComponent.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Application URL:");
    panel1.add(label1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField1 = new JTextField();
    urlField = textField1;
    panel1.add(textField1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final JTextField textField2 = new JTextField();
    privateKeyField = textField2;
    panel1.add(textField2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label2 = new JLabel();
    label2.setText("Private key:");
    panel1.add(label2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField3 = new JTextField();
    publicKeyField = textField3;
    panel1.add(textField3, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label3 = new JLabel();
    label3.setText("Public  key:");
    panel1.add(label3, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JButton button1 = new JButton();
    generateRebelRemoteXmlButton = button1;
    button1.setText("Generate rebel-remote.xml");
    panel2.add(button1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox1 = new JCheckBox();
    securityCheckBox = checkBox1;
    checkBox1.setText("Encrypt data (recommended)");
    panel2.add(checkBox1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox2 = new JCheckBox();
    syncAutomaticallyCheckBox = checkBox2;
    checkBox2.setText("Automatic sync on build");
    panel2.add(checkBox2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton button2 = new JButton();
    generateKeysButton = button2;
    button2.setText("Generate keys");
    panel2.add(button2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    rootComponent.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}

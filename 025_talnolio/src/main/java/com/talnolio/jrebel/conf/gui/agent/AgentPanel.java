package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The wizard's Agent Settings screen: opens the agent settings in a dialog whose OK keeps the
 * edits in the wizard's config (saved with the wizard).
 */
public class AgentPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public AgentPanel(final AgentConfig agentConfig) {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("<html><h2>Agent Settings</h2>Logging, packages, plugins and other settings of the JRebel agent.</html>"),
        BorderLayout.NORTH);
    JButton editButton = new JButton("Agent settings...");
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JDialog dialog = new JDialog(SwingUtil.getWindowForComponent(AgentPanel.this), "JRebel Agent Settings");
        dialog.setModal(true);
        dialog.setContentPane(new AgentSettingsPanel(agentConfig));
        dialog.setSize(670, 700);
        dialog.setLocationRelativeTo(AgentPanel.this);
        dialog.setVisible(true);
      }
    });
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    row.add(editButton);
    add(row, BorderLayout.CENTER);
  }
}

package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.WizardConfigImpl;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import javax.swing.JFrame;

public class AgentSettingsFrame extends JFrame {

   private static final long serialVersionUID = 1L;

   public AgentSettingsFrame() {
      // A WizardConfig is passed here, so the panel runs standalone: its OK button reads "Save" and
      // writes the config file.
      final WizardConfig config = new WizardConfigImpl();
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setContentPane(new AgentSettingsPanel(config));
      setSize(670, 700);
      setLocationRelativeTo(null);
      setTitle("JRebel Agent Settings");
      SwingUtil.initIcon(this);
      setVisible(true);
   }

}

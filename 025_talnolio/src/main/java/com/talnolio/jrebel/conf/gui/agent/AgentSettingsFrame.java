package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.Config;
import com.talnolio.jrebel.conf.bus.ConfigImpl;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import javax.swing.JFrame;

public class AgentSettingsFrame extends JFrame {

   private static final long serialVersionUID = 1L;

   public AgentSettingsFrame() {
      // A Config is passed here, so the panel runs standalone: its OK button reads "Save" and
      // writes the config file.
      final Config config = new ConfigImpl();
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setContentPane(new AgentSettingsPanel(config));
      setSize(670, 700);
      setLocationRelativeTo(null);
      setTitle("JRebel Agent Settings");
      SwingUtil.initIcon(this);
      setVisible(true);
   }

}
